/*
 * Registers AnalyticsImpl with HiveModuleManager when androidx App Startup runs this initializer,
 * after the core and base initializers it lists as dependencies.
 */
package com.galvivo.analytics

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

class AnalyticsInitializer : Initializer<AnalyticsInitializer> {
    override fun create(context: Context): AnalyticsInitializer {
        HiveModuleManager.discover(AnalyticsImpl)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)

}
