/*
 * Bridges the web view's listener to the agreement dialog's listener. It reads the view's state at
 * the moment of each report to choose between the deny and finish callbacks; with a null listener
 * every report does nothing.
 */
package com.galvivo.authv4.webviewflow

import com.galvivo.ResultAPI

/**
 * Turns what the agreement web view reports into the agreement listener's calls. The view closes
 * with destroyParentActivity still set only when an agreement that must be accepted was left
 * open, which denies; any other close hands over the agreements shown to the end and the last
 * message the page posted. A load error the view reports denies as well.
 */
internal class AgreementListenerAdapter(
    private val listener: AuthV4AgreementView.AuthV4AgreementDialogListener?,
    private val view: AuthV4AgreementView,
) : AuthV4WebView.AuthV4WebViewListener {

    override fun onWebViewFinish(scheme: String?) {
        // The flag is read when the view reports its close, not when the adapter is built, so its
        // final value decides.
        if (view.destroyParentActivity) {
            listener?.onAgreementDeny(
                ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "Agreement is not accepted.")
            )
        } else {
            listener?.onAgreementFinish(view.agreedList, view.jsMessage)
        }
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        // The error code, description and failing URL go into the message as they are.
        listener?.onAgreementDeny(
            ResultAPI(-8, ResultAPI.Code.AuthV4WebviewDialogError, "($errorCode) $description : $failingUrl")
        )
    }
}
