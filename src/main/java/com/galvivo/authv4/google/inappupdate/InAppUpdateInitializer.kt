/*
 * Registers the in-app update module at startup through androidx App Startup, which runs
 * HiveCoreInitializer and HiveInitializer first, then calls create, which hands a new
 * HiveModuleInAppUpdate to HiveModuleManager.discover.
 */
package com.galvivo.authv4.google.inappupdate

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

internal class InAppUpdateInitializer : Initializer<InAppUpdateInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )

    override fun create(context: Context): InAppUpdateInitializer {
        HiveModuleManager.discover(HiveModuleInAppUpdate())
        return this
    }
}
