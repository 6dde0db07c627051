/*
 * Listens to the first-generation terms web view and turns the way it ends into an
 * AuthShowTermsListener result, finishing the hosting activity either way.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl

/**
 * Closes the terms screen and reports how it ended: a finished view is a success, a load error a
 * network error.
 */
class TermsViewListener(
    private val listener: AuthDataInterface.AuthShowTermsListener,
    private val activity: Activity,
    private val fApiName: String
) : AuthV4WebView.AuthV4WebViewListener {
    override fun onWebViewFinish(scheme: String?) {
        LoggerImpl.d(AuthDataInterface.TAG, "[$fApiName] terms view finished, scheme: $scheme")
        // The activity is finished before the listener hears the result, so the listener runs
        // while the terms screen is already closing.
        activity.finish()
        listener.onAuthShowTerms(ResultAPI(0, ResultAPI.Code.Success, "[showTerms] success"))
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        LoggerImpl.w(AuthDataInterface.TAG, "[$fApiName] terms view error : $errorCode $description $failingUrl")
        activity.finish()
        // The error code and description go into the result message; the failing URL appears only
        // in the log.
        listener.onAuthShowTerms(
            ResultAPI(-5, ResultAPI.Code.CommonHTTPNetworkError, "[showTerms] webView error : $errorCode $description")
        )
    }
}
