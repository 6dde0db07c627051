/*
 * Shows the policy page from a GetPolicy response in an AuthV4WebView when the hosting activity is
 * created. Once the web view finishes or reports a load error, it calls the callback and then
 * finishes the activity. Teardown and back presses go to the same web view, which is kept in a
 * lateinit field that onCreate assigns.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.ui.OnActivityLifecycle

class GdprAgreementLifecycle(
    private val policy: GetPolicy,
    private val postData: String,
    val callback: () -> Unit
): OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4WebView = AuthV4WebView(
            activity,
            policy.response.url,
            postData,
            null,
            null,
            AuthV4WebView.CloseButtonType.TYPE_THEME,
            object: AuthV4WebView.AuthV4WebViewListener {
                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.d(AuthV4.TAG, "signIn scheme: $select")
                    // Both outcomes run callback before finishing, so the caller continues in the
                    // same way whether the page completed or failed to load.
                    callback()
                    activity.finish()
                }

                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    LoggerImpl.dL(AuthV4.TAG, "[signIn] webView Error : errorCode : ${errorCode} decsription : ${description} failingURL : ${failingUrl}")
                    LoggerImpl.dR(AuthV4.TAG, "[signIn] webView Error : errorCode : ${errorCode} decsription : ${description}")
                    callback()
                    activity.finish()
                }
            }
        )
        authV4WebView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }

    /**
     * This field must be assigned in onCreate before onDestroy or onBackPressed runs; otherwise
     * reading it throws UninitializedPropertyAccessException.
     */
    lateinit var authV4WebView: AuthV4WebView
}
