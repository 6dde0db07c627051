/*
 * Resolves analytics provider modules registered with HiveModuleManager, looked up by module name,
 * by module or by provider type. Each lookup ends in the by-name lookup. It returns the module
 * only when the registered module implements this interface. Otherwise it returns null, as it does
 * for provider types with no mapped name.
 */
package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface AnalyticsModule : HiveModule {
    fun getProviderModuleInstance(): AnalyticsProviderAdapter

    companion object {
        /**
         * Maps five provider types to module names; any other type gives null.
         */
        private fun getHiveModuleNameFromAnalyticsProviderType(providerType: AnalyticsProviderAdapter.AnalyticsProviderType): String? {
            when(providerType) {
                AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST -> return HiveModuleName.Analytics_Provider_Adjust
                AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER -> return HiveModuleName.Analytics_Provider_AppsFlyer
                AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE -> return HiveModuleName.Analytics_Provider_Firebase
                AnalyticsProviderAdapter.AnalyticsProviderType.SINGULAR -> return HiveModuleName.Analytics_Provider_Singular
                AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE -> return HiveModuleName.Analytics_Provider_Airbridge
                else -> return null
            }
        }

        internal fun getProvider(hiveModuleName: String): AnalyticsModule? {
            val hiveModule = HiveModuleManager.getHiveModule(hiveModuleName)
            if (hiveModule is AnalyticsModule) {
                return hiveModule
            } else {
                return null
            }
        }

        internal fun getProvider(hiveModule: HiveModule): AnalyticsModule? {
            // Looks the module up again by its name, so the result is whatever is registered under
            // that name rather than the instance passed in.
            return getProvider(hiveModule.hiveModuleName)
        }

        internal fun getProvider(providerType: AnalyticsProviderAdapter.AnalyticsProviderType): AnalyticsModule? {
            val hiveModuleName = getHiveModuleNameFromAnalyticsProviderType(providerType)

            if (hiveModuleName != null) {
                return getProvider(hiveModuleName)
            } else {
                return null
            }
        }
    }
}
