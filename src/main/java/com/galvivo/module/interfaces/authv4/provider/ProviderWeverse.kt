/*
 * Declares a Weverse module whose login gives the access token, user key and an error string
 * through a callback, alongside stored userKey and accessToken fields.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderWeverse : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Weverse

    val weverseClientId: String
    val weverseIsTest: Boolean
    val userKey: String
    val accessToken: String
    fun login(activity: Activity, callback: (access_token: String, user_key: String, err: String) -> Unit)
    fun logout()
}
