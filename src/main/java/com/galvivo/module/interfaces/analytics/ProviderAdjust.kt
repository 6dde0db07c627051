/*
 * Adds no calls to HiveModule; implementing it only fixes the name this tracker registers under.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Adjust tracker module (analytics provider).
 */
interface ProviderAdjust : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Adjust
}
