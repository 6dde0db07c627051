/*
 * Displays the terms web view for a review URL inside an activity lifecycle, passes its results to
 * TermsWebListener and forwards back presses to the view.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.ui.OnActivityLifecycle

class TermsLifecycle(
    private val reviewUrl: String,
    private val listener: AuthV4.AuthV4ShowTermsListener,
    private val fApiName: String
) : OnActivityLifecycle() {
    lateinit var authV4TermsView: AuthV4TermsView

    override fun onBackPressed(): Boolean {
        return authV4TermsView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4TermsView = AuthV4TermsView(
            activity, reviewUrl,
            TermsWebListener(listener, activity, fApiName)
        ).apply {
            show()
        }
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4TermsView.dismiss()
        }
        // The terms-in-progress flag is reset on every destroy, whether or not the view was
        // dismissed here.
        AuthV4Impl.isInProgressTerms.set(false)
        super.onDestroy(activity)
    }
}
