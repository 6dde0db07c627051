/*
 * Shows a full-screen web page in the given activity for the gamer ID step and reports one
 * ResultAPI plus a player string back through DismissListener. Construction replaces the
 * activity's content view and configures the WebView, and show() then starts the load, sending the
 * optional JSON as a POST body. The page ends the flow by navigating to a link with scheme hive
 * and host gamerid. A load error ends it as a network error, and onBackPressed ends it as a
 * cancel. Each path stores its outcome in returnResultAPI and player and then calls dismiss(),
 * which hands both to the listener on the main thread.
 */
package com.galvivo.authv4.webviewflow

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Util
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONObject

class AuthV4GamerIdView(
    private val activity: Activity,
    private val url: String,
    private val basePostData: JSONObject?,
    private val dismissListener: DismissListener
) {
    val TAG = AuthV4GamerIdView::class.java.simpleName

    interface DismissListener {
        /**
         * player is an empty string unless a gamerid link supplied one, and it is passed even when
         * the result is a failure.
         */
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }

    lateinit var webView: HiveWebView
    /**
     * Stays null until a link, load error or back press sets it; dismiss() substitutes a -98
     * CommonUnknown result in that case.
     */
    var returnResultAPI: ResultAPI? = null
    var player = ""

    init {
        // The layout must be set before onCreateWebView(), because the WebView is looked up by id
        // inside it.
        activity.setContentView(R.layout.hive_authv4_gamer_id_dialog)

        Util.hideSystemUI(activity.window)

        onCreateWebView()
    }

    private fun loadUrl() {
        // The account's OAuth token is set on the web view again before each load.
        webView.oauthToken = HiveLifecycle.getAccount().oauthToken

        // With post data, the JSON text is sent as the POST body; without it, the URL is opened
        // with a plain GET.
        basePostData?.let {
            webView.postUrl(url, it.toString().toByteArray())
        } ?: run {
            webView.loadUrl(url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)

        with(webView.settings) {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            defaultTextEncodingName = "UTF-8"
        }

        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : HiveWebViewClient(object : HiveSchemeHandler() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                LoggerImpl.dL(TAG, "[AuthV4GamerIdDialog] schemeEvent \n $scheme")
                LoggerImpl.dR(TAG, "[AuthV4GamerIdDialog] schemeEvent")

                // Only scheme hive with host gamerid ends the flow; any other link returns false
                // and is left to the base client.
                if (scheme.scheme == "hive" && scheme.host == "gamerid") {
                    val params = scheme.parameter
                    // A missing result_code counts as 0, so result_code=0&player=p7 and player=p7
                    // alone both succeed. result_code=0 with no player, or result_code=2, yields
                    // AuthV4InvalidResponseData.
                    val resultCode = params["result_code"]?.toInt() ?: 0
                    val resultMsg = params["result_msg"] ?: ""
                    // player is stored before the result is judged, so a failed result still
                    // carries it to the listener.
                    player = params["player"] ?: ""

                    returnResultAPI = when (resultCode) {
                        0 -> {
                            if (player.isBlank()) {
                                LoggerImpl.d(TAG, "[AuthV4GamerIdDialog] schemeEvent() player is empty")

                                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData)
                            } else {
                                ResultAPI()
                            }
                        }
                        else -> {
                            LoggerImpl.w(
                                TAG,
                                "[AuthV4GamerIdDialog] schemeEvent() InvalidResponseData resultCode: $resultCode, resultMsg: $resultMsg"
                            )

                            ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData)
                        }
                    }

                    dismiss()

                    // Returning true marks the link as handled by this view.
                    return true
                }

                return false
            }
        }) {
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                LoggerImpl.d(
                    TAG, """
                    
                    receivedErrorEvent()
                    errorCode: $errorCode
                    description: $description
                    failingUrl: $failingUrl
                    
                """.trimIndent()
                )

                // A page load failure is reported as -5 AuthV4NetworkError and closes the flow.
                returnResultAPI = ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError)

                dismiss()
            }
        }
    }

    fun dismiss() {
        // stopLoading is skipped if the view was never created or is not on screen.
        if (::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }

        // The callback is posted to the main looper, so it runs only after the current scheme,
        // error or back-press handler has returned.
        Handler(Looper.getMainLooper()).post {
            returnResultAPI?.let {
                dismissListener.onDismiss(it, player)
            } ?: dismissListener.onDismiss(
                ResultAPI(
                    -98,
                    ResultAPI.Code.CommonUnknown,
                    "AuthV4GamerIdGamerIdDialog resultAPI not set"
                ), player
            )
        }
    }

    fun onBackPressed(): Boolean {
        // The back press always becomes a -6 cancel, and returning true marks it as consumed.
        returnResultAPI = ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog)

        dismiss()

        return true
    }

    /**
     * Construction only prepares the view; nothing is loaded until this is called.
     */
    fun show() {
        loadUrl()
    }
}
