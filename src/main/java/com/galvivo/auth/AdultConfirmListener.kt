/*
 * Logs each adult-confirmation result under the AuthV4 tag with the stored API name, then passes
 * the same result unchanged to the wrapped listener.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class AdultConfirmListener(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthAdultConfirmListener
) : AuthDataInterface.AuthAdultConfirmListener {
    override fun onAuthAdultConfirm(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthAdultConfirm(result)
    }
}
