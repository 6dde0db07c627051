/*
 * Hosts the gamer-id web view inside an activity lifecycle. onCreate builds post data from the
 * provider's userId and the signature, then creates the view with a dismiss listener bound to this
 * activity, and shows it. Back presses are delegated to the view.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.webviewflow.AuthV4GamerIdView
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class AuthV4ImplGamerIdLifecycle(
    private val provider: AuthV4ProviderAdapter,
    private val signature: String,
    private val url: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {

    /**
     * Set only in onCreate, so a call to onBackPressed or onDestroy before onCreate would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var authV4GamerIdView: AuthV4GamerIdView

    override fun onBackPressed(): Boolean {
        return authV4GamerIdView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val postData: JSONObject = AuthV4Network.getGamerIdWebViewPostData(provider.userId, signature)
        authV4GamerIdView = AuthV4GamerIdView(
            activity, url, postData,
            AuthV4ImplGamerIdDismissListener(provider, fApiName, listener, activity)
        )
        authV4GamerIdView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4GamerIdView.dismiss()
        }
        super.onDestroy(activity)
    }
}
