/*
 * Declares nothing beyond the fixed module name, so presence under that name is all other modules
 * can check.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The AppsFlyer tracker module (analytics provider).
 */
interface ProviderAppsFlyer : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_AppsFlyer
}
