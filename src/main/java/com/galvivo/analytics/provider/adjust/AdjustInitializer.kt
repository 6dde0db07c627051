/*
 * Registers the Adjust analytics provider through AndroidX App Startup: create hands this
 * initializer to HiveModuleManager.discover and touches the AnalyticsProviderAdjust object so it
 * is set up during startup. The initializer also supplies the module name and the version entries
 * reported for this module.
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import androidx.startup.Initializer
import com.adjust.sdk.Util
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAdjust

class AdjustInitializer : Initializer<AdjustInitializer>, ProviderAdjust, AnalyticsModule {

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderAdjust
    }

    /**
     * Referencing the object on its own forces its initialization at startup, even though the
     * value is unused.
     */
    override fun create(context: Context): AdjustInitializer {
        HiveModuleManager.discover(this)
        AnalyticsProviderAdjust
        return this
    }

    override fun getHiveModuleName(): String {
        // Uses the ProviderAdjust default explicitly rather than the AnalyticsModule one.
        return super<ProviderAdjust>.getHiveModuleName()
    }

    /**
     * App Startup runs these two initializers before create is called here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            this[ModuleCheckName.hive_Analytics_Adjust] = "26.4.0"
            // If reading the SDK version throws, the map keeps only the module's own entry.
            runCatching {
                this[ModuleCheckName.adjust_Sdk] = Util.getSdkVersion()
            }
        }
    }
}
