/*
 * Only the registration name is fixed here; any tracker behavior lives in the implementing module.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Singular tracker module (analytics provider).
 */
interface ProviderSingular : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Singular
}
