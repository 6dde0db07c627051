/*
 * Declares a store module that fetches user data from a Context and names itself
 * IapV4_Market_Samsung. Its UserData differs from MarketAmazon's: responseStatus is an Int, and
 * the last fields are approvalDate and installId; result and fields may all be null.
 */
package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Samsung Galaxy Store module (IAPV4 market).
 */
interface MarketSamsung : HiveModule {

    /**
     * The store's age signals for the user; null when they cannot be read.
     */
    fun getMyData(context: Context): UserData?

    /**
     * responseStatus is 0 when the store answered; the other fields may each be missing.
     */
    data class UserData(
        var responseStatus: Int?,
        var userStatus: String?,
        var ageLower: Int?,
        var ageUpper: Int?,
        var approvalDate: String?,
        var installId: String?
    )

    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Samsung
}
