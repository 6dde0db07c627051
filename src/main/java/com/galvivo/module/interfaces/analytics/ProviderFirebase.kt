/*
 * No calls of its own; implementations inherit the registration name and the empty default version
 * map.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Firebase tracker module (analytics provider).
 */
interface ProviderFirebase : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Firebase
}
