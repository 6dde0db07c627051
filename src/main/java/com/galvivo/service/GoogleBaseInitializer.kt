/*
 * Startup initializer that installs the Google base module's provider with the context, then
 * registers that module with HiveModuleManager.
 */
package com.galvivo.service

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlebase.HiveModuleGoogleBase

@Suppress("unused")
class GoogleBaseInitializer : Initializer<GoogleBaseInitializer> {
    override fun create(context: Context): GoogleBaseInitializer {
        HiveModuleManager.discover(HiveModuleGoogleBase().also {
            it.installProvider(context)
        })
        return this
    }

    /**
     * Lists the core and Hive initializers so the startup framework runs them before create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java )
    }

}
