/*
 * Receives a provider logout result and only writes it to the debug log, changing no state.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

/**
 * Provider Logout 에서 사용하는 Listener
 *
 */
internal class ProviderLogoutLogListener : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d("[internalSignInProvider] blacklist error, provider logout result : $result")
    }
}
