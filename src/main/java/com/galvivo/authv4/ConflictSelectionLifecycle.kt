/*
 * Hosts the web page where the user picks one of the conflicting accounts after a provider sign-in
 * collides with another player. The activity lifecycle creates an AuthV4WebView for the select-IdP
 * URL with the given post data, forwards back presses to it and dismisses it on destroy. The
 * page's finish callback returns a scheme string whose action query parameter decides the outcome:
 * select the chosen player, log the conflicting provider out, or report an error through
 * onSignInFinish. Every callback path ends by finishing the activity.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

class ConflictSelectionLifecycle(
    private val postData: String,
    private val conflictProviderType: AuthV4.ProviderType,
    private val listener: AuthV4.AuthV4SignInListener,
    private val fApiName: String ) : OnActivityLifecycle() {
    /**
     * Set in onCreate, and onBackPressed and onDestroy read it, so a lateinit access before
     * onCreate would throw.
     */
    lateinit var authV4WebView: AuthV4WebView
    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4WebView = AuthV4WebView(activity, UrlManager.AuthV4.viewSelectIdp, postData, "hive", "selectidp",
            buttonType = AuthV4WebView.CloseButtonType.TYPE_NORMAL,
            onPostWebViewListener = object : AuthV4WebView.AuthV4WebViewListener {
                // A load error ends the flow with -5 AuthV4WebviewDialogError, and the failing URL
                // is left out of the dR log line.
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl".let { errorMessage ->
                        LoggerImpl.dL(AuthV4.TAG, errorMessage)
                        LoggerImpl.dR(AuthV4.TAG, "[selectLogin] webView Error : errorCode : $errorCode decsription : $description")
                        ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, errorMessage).let {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, it.toString())
                            AuthV4Impl.onSignInFinish(it, null, fApiName, listener)
                            activity.finish()
                        }
                    }
                }

                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.dL(AuthV4.TAG, "selectLogin scheme: $select")
                    LoggerImpl.dR(AuthV4.TAG, "selectLogin scheme")
                    // A null or blank result is treated as a dismissal and handled in the else
                    // branch much like a cancel.
                    if (select.isNullOrBlank().not()) {
                        try {
                            val uri: Uri = Uri.parse(select)
                            // For example, a query of action=success&playerid=42 selects player
                            // 42L, while action=cancel logs the provider out and any other or
                            // missing action reports -8.
                            when (uri.getQueryParameter("action")) {
                                "success" -> {
                                    // A missing playerid throws, and a non-numeric one makes
                                    // toLong throw; both land in the catch below and report -8
                                    // AuthV4InvalidSigninSelection.
                                    val playerIdAsString: String = uri.getQueryParameter("playerid") ?: throw Exception("select player id is empty.")
                                    // Only the success branch clears isInProgressSign in this
                                    // class.
                                    AuthV4Impl.isInProgressSign = false
                                    AuthV4Impl.selectConflict(playerIdAsString.toLong(), listener)
                                }
                                "cancel" -> {
                                    AuthV4ProviderAdapter.getInstance(conflictProviderType).let {
                                        if (null != it) {
                                            // With an adapter, nothing is reported here, because
                                            // the result comes from LogoutCancelCallback after
                                            // logout.
                                            it.logout(LogoutCancelCallback(conflictProviderType, fApiName, listener))
                                        } else {
                                            LoggerImpl.w(AuthV4.TAG, "$conflictProviderType canceled")
                                            // Without an adapter, the stored conflict player and
                                            // custom sign-in key are dropped and the flow ends
                                            // with -6 AuthV4CancelDialog.
                                            AuthV4Impl.recentConflictPlayerInfo = null
                                            AuthV4Impl.recentCustomSignInAuthKey = null
                                            "[selectLogin] this provider type is invalid. : $conflictProviderType".let {
                                                LoggerImpl.w(AuthV4.TAG, it)
                                                AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, it), null, fApiName, listener)
                                            }
                                        }
                                    }
                                }
                                else -> {
                                    "[selectLogin] webView scheme (action) parse error: ${uri.getQueryParameter("action")}".let {
                                        LoggerImpl.w(AuthV4.TAG, it)
                                        AuthV4Impl.onSignInFinish(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, it), null, fApiName, listener)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            "[selectLogin] webView scheme parse error: $select".let {
                                // Catches parse failures, including a missing or non-numeric
                                // playerid, and Uri.getQueryParameter also throws on a
                                // non-hierarchical URI.
                                LoggerImpl.wL(AuthV4.TAG, it)
                                LoggerImpl.wR(AuthV4.TAG, "[selectLogin] webView scheme parse error")
                                AuthV4Impl.onSignInFinish(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidSigninSelection, it), null, fApiName, listener)
                            }
                        }
                    } else {
                        AuthV4ProviderAdapter.getInstance(conflictProviderType).let {
                            if (null != it) {
                                // A blank result uses LogoutCallback rather than
                                // LogoutCancelCallback, but otherwise mirrors the cancel action.
                                it.logout(LogoutCallback(conflictProviderType, fApiName, listener))
                            } else {
                                LoggerImpl.w(AuthV4.TAG, "$conflictProviderType canceled")
                                AuthV4Impl.recentConflictPlayerInfo = null
                                AuthV4Impl.recentCustomSignInAuthKey = null
                                "[selectLogin] webView select error (canceled)".let {
                                    LoggerImpl.w(AuthV4.TAG, it)
                                    AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, it), null, fApiName, listener)
                                }
                            }
                        }
                    }
                    // Runs after every outcome above, including the catch path, so the activity
                    // closes once the page finishes.
                    activity.finish()
                }
            }
        ).apply { show() }
    }

    override fun onDestroy(activity: Activity) {
        // The web view is dismissed here only when isCalledFinish is false.
        if (!isCalledFinish) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }
}
