/*
 * Bridges a legacy provider login callback back into the sign-in flow. Whatever result arrives is
 * only logged, and processGamerId then runs for the same provider, API name and listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

class LegacyProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        LoggerImpl.d("[AuthV4] connect - Google Legacy Support : $result")
        AuthV4Impl.processGamerId(provider, fApiName, listener)
    }
}
