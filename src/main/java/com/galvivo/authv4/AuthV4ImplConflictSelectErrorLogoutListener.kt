/*
 * Finishes a conflicting-account sign-in once the conflicting provider has logged out, in the case
 * where selection in the webview failed or was canceled.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class AuthV4ImplConflictSelectErrorLogoutListener(
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {

    /**
     * The logout result is only logged. In every case the conflict state is cleared and sign-in
     * ends as a canceled dialog (-6).
     */
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.w(AuthV4.TAG, "${conflictProviderType} logout: ${result}")
        LoggerImpl.w(AuthV4.TAG, "${conflictProviderType} logout")

        // Both conflict fields are dropped before the listener is told, so a retry from inside the
        // listener starts without this conflict's player info or custom key.
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null

        // The message names the provider that was logged out.
        val errorMsg = "[selectLogin] webView select error (canceled), $conflictProviderType logout"
        LoggerImpl.w(AuthV4.TAG, errorMsg)
        AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, errorMsg), null, fApiName, listener)
    }
}
