/*
 * Declares a Steam module that holds a request URL and a realm, with a login that answers through
 * a callback with two strings.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderSteam : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Steam

    val authenticationRequestUrl: String
    val realm: String

    fun login(activity: Activity, callback: (String, String) -> Unit)
}
