/*
 * Shows the IdP selection web page for a fresh sign-in and turns the user's pick into a real
 * sign-in. The web view's finish callback yields a scheme string: its idp parameter chooses the
 * provider, and its t parameter is passed as the token to AuthV4Impl.signIn. Errors, cancellation
 * and unparsable results end the flow through onSignInFinish, and every callback path finishes the
 * activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

class SignInLifecycle(
    private val postData: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, and read by back presses and onDestroy.
     */
    lateinit var authV4WebView: AuthV4WebView
    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4WebView = AuthV4WebView(activity, UrlManager.AuthV4.viewIdp, postData,
            "hive", "signin", buttonType = AuthV4WebView.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebView.AuthV4WebViewListener {
            // A page load failure ends the flow with -5 AuthV4WebviewDialogError before closing
            // the activity.
            override fun onReceivedError(
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                "[showSignIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl".let { errorMessage ->
                    LoggerImpl.dL(AuthV4.TAG, errorMessage)
                    LoggerImpl.dR(AuthV4.TAG, "[showSignIn] webView Error : errorCode : $errorCode decsription : $description")
                    ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, errorMessage).let {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, it.toString())
                        AuthV4Impl.onSignInFinish(it, null, fApiName, listener)
                        activity.finish()
                    }
                }
            }

            override fun onWebViewFinish(select: String?) {
                LoggerImpl.d(AuthV4.TAG, "showSignIn scheme: $select")
                if (select.isNullOrBlank().not()) {
                    try {
                        val uri: Uri = Uri.parse(select)
                        // A missing idp throws, so the catch reports -8
                        // AuthV4NotSupportedProviderType.
                        val idp: String = uri.getQueryParameter("idp") ?: "idp is null".let {
                            throw Exception(it)
                        }
                        // The token is optional and may be null.
                        val token: String? = uri.getQueryParameter("t")
                        AuthV4.ProviderType.getProviderType(idp).let {
                            LoggerImpl.d(AuthV4.TAG, "showSignIn providerType: $it")
                            // An idp that getProviderType cannot map also throws into the same
                            // catch.
                            it ?: "provider type is null".let {
                                throw Exception(it)
                            }
                            // LINE signs in from a 500 ms delayed post on the main looper, while
                            // other types sign in at once; both clear isInProgressSign before
                            // calling signIn.
                            if (it == AuthV4.ProviderType.LINE) {
                                AuthV4Impl.isInProgressSign = false
                                val handler = Handler(Looper.getMainLooper())
                                // The post is not cancelled when the activity finishes below, so
                                // signIn runs after finish has already been requested.
                                handler.postDelayed({
                                    AuthV4Impl.signIn(it, token, listener)
                                }, 500)
                            } else {
                                AuthV4Impl.isInProgressSign = false
                                AuthV4Impl.signIn(it, token, listener)
                            }
                        }
                    } catch (e: Exception) {
                        "[showSignIn] webView scheme parse error: $select Exception: $e".let {
                            LoggerImpl.w(AuthV4.TAG, it)
                            AuthV4Impl.onSignInFinish(ResultAPI(-8, ResultAPI.Code.AuthV4NotSupportedProviderType, it), null, fApiName, listener)
                        }
                    }
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[showSignIn] webView select error (canceled)")
                    // A null or blank result counts as a user cancel and reports -6
                    // AuthV4CancelDialog.
                    AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "[showSignIn] webView select error (canceled)"), null, fApiName, listener)
                }
                // Reached after a direct sign-in, the LINE post, parse errors and cancel alike.
                activity.finish()
            }
        }
        ).apply { show() }
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only if isCalledFinish is false.
        if (!isCalledFinish) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }
}
