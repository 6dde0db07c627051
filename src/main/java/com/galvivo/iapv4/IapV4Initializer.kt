/*
 * Runs HiveModuleManager.discover on IapV4Impl during androidx.startup, after core and base
 * initialization.
 */
package com.galvivo.iapv4

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registered through androidx.startup: registers IapV4Impl as the HiveIapV4 module. The market and
 * repayment initializers depend on it.
 */
class IapV4Initializer : Initializer<IapV4Initializer> {
    override fun create(context: Context): IapV4Initializer {
        HiveModuleManager.discover(IapV4Impl)
        return this
    }

    /**
     * Listing these makes androidx.startup finish core and base setup first; initializers that
     * list this one in turn find IapV4Impl already discovered.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
