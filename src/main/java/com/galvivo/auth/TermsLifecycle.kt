/*
 * Hosts an AuthV4TermsView for the life of a UI activity. The view is shown in onCreate, back
 * presses are handed to it, and onDestroy dismisses it and ends the terms-in-progress state.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.ui.OnActivityLifecycle

class TermsLifecycle(
    private val reviewUrl: String,
    private val listener: AuthDataInterface.AuthShowTermsListener,
    private val fApiName: String
) : OnActivityLifecycle() {
    lateinit var authV4TermsView: AuthV4TermsView

    /**
     * Returns whatever the view decides about the back press.
     */
    override fun onBackPressed(): Boolean {
        return authV4TermsView.onBackPressed()
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4TermsView = AuthV4TermsView(activity, reviewUrl, TermsViewListener(listener, activity, fApiName))
        authV4TermsView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) authV4TermsView.dismiss()
        // Cleared on every destroy, whether or not finish was called, so another terms request can
        // start.
        AuthImpl.isInProgressTerms = false
        super.onDestroy(activity)
    }
}
