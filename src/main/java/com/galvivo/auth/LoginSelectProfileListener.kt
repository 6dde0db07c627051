/*
 * Turns a profile lookup into a select-login request. It builds a JSON body from the guest and
 * official account maps and tags the official account with the first profile's identifier. It then
 * opens the select web view at AuthImpl.recentSelectAccountUrl. A failure in building the body or
 * a missing URL clears isLoginInProgress and ends the login as ACCOUNT with an error result.
 */
package com.galvivo.auth

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

class LoginSelectProfileListener(
    private val currentVidData: Map<String, Any?>,
    private val usedVidData: Map<String, Any?>,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : SocialHive.ProfileListener {
    override fun onProfile(
        hiveProfileResult: ResultAPI,
        hiveProfileList: ArrayList<SocialHive.ProfileHive>?
    ) {
        val showLoginSelectError = hiveProfileResult.isFailure()
        if (showLoginSelectError) {
            ResultAPI(
                -98,
                ResultAPI.Code.AuthNetworkErrorShowLoginSelection,
                ""
            )
        }

        // Null when the list is null or empty, for example after a failed profile request.
        val identifier = if (hiveProfileList != null && hiveProfileList.size > 0) {
            hiveProfileList[0].identifier
        } else null

        val postParamJSON = JSONObject()
        try {
            // A map that does not convert to a JSONObject fails the cast, and that
            // ClassCastException is handled by the catch below.
            val guestAccount = Android.mapToJSON(currentVidData) as JSONObject
            val officialAccount = Android.mapToJSON(usedVidData) as JSONObject
            // With org.json, putting a null value removes the key, so a missing identifier leaves
            // "userid" out of the body.
            officialAccount.put("userid", identifier)

            postParamJSON.put("ui_ver", 1)
            postParamJSON.put("appid", ConfigurationImpl.appId)
            postParamJSON.put("guest_account", guestAccount)
            postParamJSON.put("official_account", officialAccount)
        } catch (e: Exception) {
            // The flag is cleared before the failure is reported, so the login does not stay
            // marked as in progress.
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] invalid post data")
            val api = ResultAPI(
                -1,
                ResultAPI.Code.AuthJsonException,
                "[selectLogin] invalid post data"
            )

            AuthImpl.onLoginFinish(api, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)

            return
        }

        val postData: String = postParamJSON.toString()
        val url = AuthImpl.recentSelectAccountUrl

        // The body is built first, but the request cannot go on without the URL stored by an
        // earlier login, so a null URL ends the login with AuthInvalidSelectedAccountURL.
        if (url == null) {
            AuthImpl.isLoginInProgress = false
            LoggerImpl.w(
                AuthDataInterface.TAG, "[selectLogin] select web url is empty. Please try login first"
            )
            val api = ResultAPI(
                -1,
                ResultAPI.Code.AuthInvalidSelectedAccountURL,
                "[selectLogin] select web url is empty. Please try login first"
            )

            AuthImpl.onLoginFinish(api, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
            return
        }
        // From here the flow continues in LoginCenterSelectLifecycle and its dialog listener.
        HiveUiActivity.launch(HiveActivity.recentActivity, LoginCenterSelectLifecycle(url, postData, listener, fApiName))
    }
}
