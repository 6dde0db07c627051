/*
 * Turns the end of the AuthV4 terms web view into an AuthV4ShowTermsListener result, logging each
 * result under the API name before it is delivered.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl

/**
 * Reports the end of the terms page: closing it is a success, a page that failed to load is -5
 * AuthV4WebviewDialogError. The terms activity finishes in both cases.
 */
internal class TermsWebListener(
    private val listener: AuthV4.AuthV4ShowTermsListener,
    private val activity: Activity,
    private val fApiName: String
) : AuthV4WebView.AuthV4WebViewListener {
    override fun onWebViewFinish(scheme: String?) {
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        // Here the listener hears the result before the activity is finished, the reverse of
        // TermsViewListener's order.
        listener.onAuthV4ShowTerms(result)
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // The failing URL is left out of the message; only the error code and description are
        // kept.
        val result = ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, "[showTerms] webView Error : errorCode : $errorCode description : $description")
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowTerms(result)
        activity.finish()
    }
}
