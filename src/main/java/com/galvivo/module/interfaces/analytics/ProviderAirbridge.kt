/*
 * A marker interface whose sole member returns the registration key for this tracker module.
 */
package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Airbridge tracker module (analytics provider).
 */
interface ProviderAirbridge : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Provider_Airbridge
}
