/*
 * Supplies the logout listener that ends a canceled conflict selection; LogoutCallback reuses it
 * by delegation and passes its own message.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

/**
 * Ends a conflict selection that the player cancelled, once the conflicting provider has logged
 * out: the remembered conflict player and custom key are dropped and sign-in finishes with -6
 * AuthV4CancelDialog (with [message]), whatever the logout returned.
 */
internal class LogoutCancelCallback(
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val message: String = "[selectLogin] $conflictProviderType canceled"
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType canceled")
        // The conflict fields are cleared before onSignInFinish, so the listener starts with no
        // pending conflict.
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        // With the default message, a canceled selection reads "[selectLogin] <provider type>
        // canceled"; LogoutCallback passes the web page's error text instead.
        AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, message), null, fApiName, listener)
    }
}
