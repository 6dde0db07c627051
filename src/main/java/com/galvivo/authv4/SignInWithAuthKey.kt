/*
 * Signs in with an existing auth key and no provider login: it runs the sign-out check with the
 * saved auto-login setting, marks sign-in in progress, then processes the gamer id.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4

internal suspend fun signInWithAuthKey(authKey: String, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
    val bAutoLogin = AuthV4Account.savedAutoLoginEnabled()

    AuthV4Impl.handleSignOutNeeded(false, bAutoLogin)

    AuthV4Impl.isInProgressSign = true
    AuthV4Impl.processGamerId(authKey, fApiName, listener)
}
