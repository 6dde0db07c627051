/*
 * Runs a web view sign-in inside a host activity's lifecycle. onCreate builds the view from the
 * signature-based post data and shows it. When the view is dismissed, a success continues to a
 * custom sign-in with the returned player and authKey, and any other result ends sign-in with that
 * failure. In both cases the activity is then finished. onDestroy dismisses the view itself only
 * when isCalledFinish is false.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4GamerIdView
import com.galvivo.ui.OnActivityLifecycle

class GamerIdLifecycle(
    private val signature: String,
    private val url: String,
    private val authKey: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {

    /**
     * This is assigned in onCreate. Calling onBackPressed or onDestroy before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authV4GamerIdView: AuthV4GamerIdView

    override fun onBackPressed(): Boolean {
        return authV4GamerIdView.onBackPressed()
    }


    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val postData = AuthV4Network.getGamerIdWebViewPostData("", signature)
        authV4GamerIdView = AuthV4GamerIdView(activity, url, postData, object : AuthV4GamerIdView.DismissListener {
            override fun onDismiss(resultAPI: ResultAPI, player: String) {
                // This copy keeps only errorCode, code and message. On failure, the copy is what
                // reaches onSignInFinish, with a null player.
                val result = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
                if (resultAPI.isSuccess) {
                    AuthV4Impl.internalCustomSignInProvider(authKey, player, fApiName, listener)
                } else {
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                }
                // Runs after either branch, so the host activity closes once the result has been
                // handed on.
                activity.finish()
            }
        })
        authV4GamerIdView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4GamerIdView.dismiss()
        }
        super.onDestroy(activity)
    }
}
