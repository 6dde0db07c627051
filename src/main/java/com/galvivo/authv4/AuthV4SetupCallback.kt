/*
 * Wraps a setup listener so that the in-progress setup flag is cleared when the result arrives,
 * then logs the result and forwards it through the main looper handler.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

import java.util.ArrayList

internal class AuthV4SetupCallback(private val fApiName: String, private val setupListener: AuthV4.AuthV4SetupListener?) :
        AuthV4.AuthV4SetupListener {

    override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
        // This runs on the calling thread before posting, so the flag is already false by the time
        // the queued callback runs.
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            setupListener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
        }
    }
}
