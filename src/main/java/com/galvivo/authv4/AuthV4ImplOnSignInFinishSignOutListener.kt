/*
 * Once sign-out completes, logs the sign-out result under the API name, then reports the earlier
 * sign-in result and player to the listener if one was given.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class AuthV4ImplOnSignInFinishSignOutListener(private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener?, private val signInResult: ResultAPI, private val playerInfo: AuthV4.PlayerInfo?) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener?.onAuthV4SignIn(signInResult, playerInfo)
    }
}
