package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * Provider Sign Out 하고 난 이후 로그인 결과를 넘겨주기 위한 Listener
 *
 * @property listener AuthV4SignInListener
 * @property resultApi ResultAPI
 * @constructor
 */
internal class ProviderSignOutListener(
    private val listener: AuthV4.AuthV4SignInListener,
    private val resultApi: ResultAPI
) : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        // Reports the stored resultApi with null PlayerInfo; the sign-out result is not passed on.
        listener.onAuthV4SignIn(resultApi, null)
    }
}
