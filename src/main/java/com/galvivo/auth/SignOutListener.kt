/*
 * Treats any close of the sign-out dialog as a successful sign-out. It clears the current account,
 * sets the login type to ACCOUNT and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class SignOutListener(
    private val activity: Activity,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLogoutListener
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        AuthImpl.currentAccount = null
        AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT

        val api = ResultAPI(
            0,
            ResultAPI.Code.Success,
            "[signOut] success"
        )
        activity.finish()

        // The Success result reaches the listener only after the Google provider disconnect
        // completes.
        AuthImpl.disconnectGoogleProviderAfterLogout {
            AuthImpl.onLogoutFinish(api, fApiName, listener)
        }
    }
}
