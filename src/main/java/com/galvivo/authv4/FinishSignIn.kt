/*
 * Completes a sign-in by notifying the lifecycle of the account, logging the callback, recording
 * the offline sign-in and auto login, then calling the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal suspend fun finishSignIn(apiName: String, signInResult: ResultAPI, playerInfo: AuthV4.PlayerInfo, listener: AuthV4.AuthV4SignInListener?) {
    HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())
    LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, signInResult.toString())
    AuthV4Account.writeOfflineSignInFinish(playerInfo.playerId.toString())
    AuthV4Account.writeAutoLoginEnabled()
    // The listener runs only after both account writes above.
    listener?.onAuthV4SignIn(signInResult, playerInfo)
}
