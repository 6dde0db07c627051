/*
 * Treats any close of the logout dialog as a cancelled select login. It resets the login type to
 * AUTO, clears the in-progress flag and finishes the activity. After the Google provider is
 * disconnected, it reports AuthCanceled (-6) as a GUEST login.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

class LogoutHiveDialogListener(
    private val activity: Activity,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : SocialHive.ShowHiveDialogDataListener {
    /**
     * Both result and jsonData are ignored, so every outcome of the dialog takes this cancel path.
     */
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] webView select error (canceled)")
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.isLoginInProgress = false

        val api = ResultAPI(
            -6,
            ResultAPI.Code.AuthCanceled,
            "[selectLogin] webView select error (canceled)"
        )

        activity.finish()

        // The listener hears about the login only after the disconnect callback runs.
        AuthImpl.disconnectGoogleProviderAfterLogout {
            AuthImpl.onLoginFinish(api, AuthDataInterface.LoginType.GUEST, null, null, fApiName, listener)
        }
    }
}
