/*
 * Provider logout callback whose only action is writing the logout result to the debug log as a
 * blacklist case.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class InternalConnectLogoutListener : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d("[internalConnect] blacklist error, provider logout result : $result")
    }
}
