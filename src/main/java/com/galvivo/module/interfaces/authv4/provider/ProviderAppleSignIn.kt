/*
 * Declares an Apple sign-in module. Its module name comes from a default method, and login answers
 * through a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderAppleSignIn : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Apple_SignIn

    val appleSignInServiceId: String
    val appleSignInUrlDefinedRedirectUri: String //appleSignInServiceId 연동시 설정한 Redirect Uri
    /**
     * Both callback values are non-null Strings.
     */
    fun login(activity: Activity, callback: (authorizationCode: String, errorCode: String) -> Unit)
}
