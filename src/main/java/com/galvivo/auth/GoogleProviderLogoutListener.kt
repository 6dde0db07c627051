/*
 * Google provider logout callback that logs the disconnect, then runs the given completion.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

class GoogleProviderLogoutListener(
    private val onComplete: () -> Unit
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    /**
     * The result is not inspected; onComplete runs on success and failure alike.
     */
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.i(AuthDataInterface.TAG, "[disconnectGoogleProviderAfterLogout] disconnect Google provider session")
        onComplete()
    }
}
