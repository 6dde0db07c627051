/*
 * Handles the close of the gamer-id web view. On success it continues sign-in through the provider
 * with the returned player string. On failure it ends sign-in with the error. In both cases it
 * finishes the hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.webviewflow.AuthV4GamerIdView

class AuthV4ImplGamerIdDismissListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val activity: Activity
) : AuthV4GamerIdView.DismissListener {
    override fun onDismiss(resultAPI: ResultAPI, player: String) {
        // Copies errorCode, code and message into a new ResultAPI, which is used only on the
        // failure path.
        val gamerIdResultAPI = com.galvivo.ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
        if (resultAPI.isSuccess) {
            AuthV4Impl.internalSignInProvider(provider, player, fApiName, listener)
        } else {
            AuthV4Impl.onSignInFinish(gamerIdResultAPI, null, fApiName, listener)
        }
        activity.finish()
    }
}
