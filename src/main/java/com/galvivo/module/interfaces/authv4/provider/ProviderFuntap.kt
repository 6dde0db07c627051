/*
 * Declares a Funtap module whose default getHiveModuleName returns a fixed constant. Its methods
 * take the auth string and answer through callbacks.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFuntap : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Funtap

    fun showUpdateUserInfo(activity: Activity, funtapAuth: String, callback: (Boolean) -> Unit)
    /**
     * The second callback value is nullable, unlike the first.
     */
    fun checkUserInfoComplete(funtapAuth: String, callback: (Boolean, Boolean?) -> Unit)
    val token: String //funtap으로 부터 받은 auth
    val skipUpdateUserInfo: Boolean //팝업 SKIP 요청받았는지여부
}
