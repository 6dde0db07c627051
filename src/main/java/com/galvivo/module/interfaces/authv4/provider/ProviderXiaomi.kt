/*
 * Declares a Xiaomi module with login state and a writable userId. Its login and logout calls
 * report success, an Int error code and a message through callbacks.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderXiaomi : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Xiaomi
    val isLogin: Boolean
    var userId: String
    fun login(activity: Activity, callback: (isLogin: Boolean, errcode: Int, token: String, errmsg: String, serviceToken: String, userId: String) -> Unit)
    fun logout(activity: Activity, callback: (isSuccess: Boolean, errcode: Int, errmsg: String) -> Unit)
}
