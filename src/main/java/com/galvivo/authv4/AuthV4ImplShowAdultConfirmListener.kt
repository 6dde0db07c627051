/*
 * Adapts the first-generation adult-confirm callback to the AuthV4 adult-confirm listener, so an
 * AuthV4 call can reuse the older confirmation flow and report under its own API name.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface
import com.galvivo.logger.LoggerImpl

internal class AuthV4ImplShowAdultConfirmListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4AdultConfirmListener
) : AuthDataInterface.AuthAdultConfirmListener {

    /**
     * Logs the result under the API name, then passes it to the caller's listener unchanged.
     */
    override fun onAuthAdultConfirm(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }
}
