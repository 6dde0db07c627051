/*
 * Declares an identity verification module: show reports a result and an optional Identity by
 * callback, while exchangeSignature suspends and returns an Identity or null for an account.
 * Identity is a mutable record where only resultCode is required.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

interface IdentityVerification : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Identity_Verification

    fun show(activity: Activity, phone: String, callback: (ResultAPI, Identity?) -> Unit)

    /**
     * Must be called from a coroutine; a null return means no Identity came back.
     */
    suspend fun exchangeSignature(account: HiveLifecycle.HiveAccount, identity: Identity): Identity?

    data class Identity(
        var resultCode: Int,
        var resultMsg: String? = null,
        var scheme: Scheme? = null,
        var hashedDi: String? = null,
        var phoneCode: String? = null,
        var phoneNumber: String? = null,
        var birymd: String? = null,
        var dateOfBirth: String? = null,
        var signature: String? = null,
        var signatureResultCode: String? = null,
        var identitySignature: String? = null,
    )
}
