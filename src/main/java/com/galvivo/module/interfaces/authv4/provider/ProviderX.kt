/*
 * Declares an X module set up with a client id, whose login returns a username, access token, id
 * and error message through one callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderX : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_X

    val xClientId: String
    fun login(activity: Activity, callback: (username: String, accessToken: String, id: String, errmsg: String) -> Unit)
}
