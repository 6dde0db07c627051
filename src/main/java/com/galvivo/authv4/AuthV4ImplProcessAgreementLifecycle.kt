/*
 * Hosts the agreement web view in an activity lifecycle. onCreate builds the view from the
 * agreement list, with a listener that resumes the given continuation and finishes this activity,
 * then shows it. Back presses go to the view.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CancellableContinuation

class AuthV4ImplProcessAgreementLifecycle(
    private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>,
    private val cont: CancellableContinuation<Boolean>
) : OnActivityLifecycle() {

    /**
     * Assigned in onCreate, and onBackPressed and onDestroy both assume that has already run.
     */
    lateinit var authV4AgreementView: AuthV4AgreementView
    override fun onBackPressed(): Boolean {
        return authV4AgreementView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4AgreementView = AuthV4AgreementView(
            activity,
            agreementArrayList,
            AuthV4ImplProcessAgreementListener(cont, activity)
        )
        authV4AgreementView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4AgreementView.dismiss()
        }
        super.onDestroy(activity)
    }
}
