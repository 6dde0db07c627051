/*
 * Declares a store module that fetches user data from a Context and names itself
 * IapV4_Market_Amazon. Both the getMyData result and every mutable UserData field may be null, so
 * callers check each level, for example an ageLower with no ageUpper.
 */
package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Amazon Appstore module (IAPV4 market).
 */
interface MarketAmazon : HiveModule {

    /**
     * The Appstore's user data, age signals included; null when it cannot be read.
     */
    fun getMyData(context: Context): UserData?

    /**
     * responseStatus is "SUCCESS" when the store answered; the other fields may each be missing.
     */
    data class UserData(
        var responseStatus: String?,
        var userStatus: String?,
        var ageLower: Int?,
        var ageUpper: Int?,
        var mostRecentApprovalDate: String?,
        var userId: String?
    )

    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Amazon
}
