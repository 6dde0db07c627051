/*
 * Declares a store module that returns a billing version string read through a Context from
 * getGoogleBillingVersion, and fixes its module name to IapV4_Market_Google.
 */
package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Google Play store module (IAPV4 market).
 */
interface MarketGoogle : HiveModule {

    /**
     * The version of the bundled Play billing library.
     */
    fun getGoogleBillingVersion(context: Context): String

    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Google
}
