/*
 * Hooks the adult-confirm module into app startup by registering AdultConfirmImpl with
 * HiveModuleManager.
 */
package com.galvivo.authv4.adultconfirm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers AdultConfirmImpl as the AdultConfirm module through androidx.startup.
 */
class AdultConfirmInitializer : Initializer<AdultConfirmInitializer> {
    override fun create(context: Context): AdultConfirmInitializer {
        HiveModuleManager.discover(AdultConfirmImpl)
        return this
    }

    /**
     * androidx.startup runs the listed initializers before create, so the core and Hive setup
     * exist by the time the module is registered.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
