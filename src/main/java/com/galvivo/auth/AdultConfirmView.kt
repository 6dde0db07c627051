package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.AdultCheck
import com.galvivo.service.databinding.HiveAuthv4AdultConfirmDialogBinding
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONObject

/**
 * The private primary constructor only stores the activity used to launch the confirmation screen;
 * callers go through the secondary constructor, which also takes the listener.
 */
class AdultConfirmView private constructor(n_activity: Activity) {

    /**
     * Drives the loading spinner from page events and refreshes the back button after each page,
     * while link handling is delegated to schemeHandler through the base client.
     */
    inner class WebViewCallBack(var context: Context) : HiveWebViewClient(schemeHandler) {

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(webView: WebView, url: String) {
            super.onPageFinished(webView, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            convertWebViewHGoBackBtn()
            // The back-button swap runs first because canGoBack() reflects the history only once
            // the page has finished.
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[AdultConfirm] onPageStarted url : $url")
            binding.hiveAdultConfirmWebviewSpinner.show()
            super.onPageStarted(webView, url, favicon)
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Only a failing main document hides the spinner, so a broken image or script on an
            // otherwise loading page leaves it showing.
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                binding.hiveAdultConfirmWebviewSpinner.hide()
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            binding.hiveAdultConfirmWebviewSpinner.hide()
            super.onReceivedSslError(view, handler, error)
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w("[AdultConfirm] receivedErrorEvent errorCode: ${errorCode}, ${description}, failingUrl: ${failingUrl}")
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }
    }

    /**
     * Stays null when the constructor receives no listener, in which case every result is computed
     * but silently dropped by the safe calls.
     */
    private var listener: AuthDataInterface.AuthAdultConfirmListener? = null
    /**
     * Raw "result" query value from the adultAuthResult link; null means the page never reported,
     * which dismiss() treats as a cancel.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null
    /**
     * Starts with error code -99 so the final post in show() can tell that no immediate result was
     * produced.
     */
    private var result: ResultAPI = ResultAPI(-99, ResultAPI.Code.CommonUnknown, "")
    /**
     * The activity opened by HiveUiActivity.launch, set in onCreate and finished by dismiss().
     */
    var launchActivity: Activity? = null
    private val activity: Activity
    var mWebView: HiveWebView? = null
    /**
     * Points at whichever of the two back buttons is currently visible; it must be set by
     * createBaseView() before convertWebViewHGoBackBtn() reads it.
     */
    private lateinit var gobackButton: HiveAnimationButton

    /**
     * Inflated in the launched activity's onCreate, so the web client and button helpers must not
     * run before that.
     */
    lateinit var binding: HiveAuthv4AdultConfirmDialogBinding

    constructor(
        _activity: Activity,
        _listener: AuthDataInterface.AuthAdultConfirmListener?
    ) : this(_activity) {
        LoggerImpl.d("[AdultConfirm] create")
        // Returning early leaves listener null but still yields a usable instance.
        if (_listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }
        listener = _listener
    }

    init {
        activity = n_activity
    }

    /**
     * Intercepts custom-scheme navigations from the page; returning true consumes the link, false
     * lets the base client handle it.
     */
    private val schemeHandler: HiveSchemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                if (scheme.scheme == "c2s" && scheme.host == "adultAuthResult") {
                    queryParameterResult = scheme.parameter["result"]
                    queryParameterResultMsg = scheme.parameter["result_msg"]
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : $queryParameterResult")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : $queryParameterResultMsg")
                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }
            // Reached for any other scheme or host, and when reading the parameters throws, since
            // the catch only logs.
            return false
        }
    }

    /**
     * Swaps between an active and a greyed-out back button so only one is visible and gobackButton
     * tracks it; comparing ids keeps a repeated call in the same state from re-binding listeners.
     */
    private fun convertWebViewHGoBackBtn() {
        if (mWebView != null) {
            if (mWebView!!.canGoBack()) {
                // Example: after the page links to a second page, canGoBack() is true while the
                // greyed button is current, so it is hidden and the active one is shown with a
                // click handler that calls goBack().
                if (gobackButton.id == binding.hiveAdultConfirmGobackDeactiveBtn.id) {
                    LoggerImpl.i(msg = "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set active")
                    gobackButton.visibility = View.INVISIBLE
                    binding.hiveAdultConfirmGobackBtn.let {
                        it.visibility = View.VISIBLE
                        val webView = mWebView!!
                        it.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                            override fun onClick() {
                                webView.goBack()
                            }
                        })
                        it.setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
                        gobackButton = it
                    }
                }
            }
            // Returning to the first page reverses the swap; the greyed button gets no click
            // listener, so tapping it does nothing.
            if (!mWebView!!.canGoBack()) {
                if (gobackButton.id == binding.hiveAdultConfirmGobackBtn.id) {
                    LoggerImpl.i(msg ="[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set deactive")
                    gobackButton.visibility = View.INVISIBLE
                    binding.hiveAdultConfirmGobackDeactiveBtn.let {
                        it.visibility = View.VISIBLE
                        gobackButton = it
                    }
                }
            }
        }
    }
    /**
     * Configures the layout's WebView to fill the screen, run JavaScript, skip the cache, and show
     * JS alerts as native dialogs, then starts loading the auth page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    internal fun createWebView(activity: Activity, strURL: String, postString: String) {
        val postData: ByteArray?

        binding.hiveAdultConfirmWebview.let {
            it.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Per WebView, a scale of 0 keeps the default scaling, which together with overview
            // mode and a wide viewport fits the page to the screen width.
            it.setInitialScale(0)
            it.setPadding(0, 0, 0, 0)
            it.settings.loadWithOverviewMode = true
            it.settings.builtInZoomControls = true
            it.settings.useWideViewPort = true
            it.settings.javaScriptEnabled = true
            it.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            it.webViewClient = WebViewCallBack(activity)
            // 如果没有这一行，webview不支持alert。
            it.webChromeClient = object : WebChromeClient() {
                // The dialog is not cancelable, so result.confirm() from the OK button is the only
                // way the page's script resumes.
                override fun onJsAlert(
                    view: WebView,
                    url: String,
                    message: String,
                    result: JsResult
                ): Boolean {
                    LoggerImpl.dL("[AdultConfirm] onJsAlert: $message")
                    LoggerImpl.dR("[AdultConfirm] onJsAlert")
                    AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                    // Returning true tells WebView the alert is handled here, suppressing its own
                    // default dialog.
                    return true
                }
            }
            // The body is the JSON built in show(), encoded as UTF-8 bytes.
            postData = try {
                postString.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w("[AdultConfirm] showWebView error: $e")
                null
            }
            // With a body, the account's oauth token is set on the view before posting; if
            // encoding failed, the URL is loaded without a body.
            if (postData != null) {
                it.oauthToken = HiveLifecycle.getAccount().oauthToken
                it.postUrl(strURL, postData)
            } else {
                it.loadUrl(strURL)
            }
            // Kept so the back handler and button swap can query the history.
            mWebView = it
        }
    }

    /**
     * Must run before createWebView(), because page callbacks use gobackButton and the spinner set
     * up here.
     */
    internal fun createBaseView() {
        binding.hiveAdultConfirmCloseBtn.setOnClickedListener(object: HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })
        // The screen starts on the greyed-out back button since a fresh WebView has no history.
        binding.hiveAdultConfirmGobackDeactiveBtn.let {
            it.setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
            gobackButton = it
        }
        binding.hiveAdultConfirmWebviewSpinner.hide()
    }

    /**
     * Can be reached from the page link, the close button, back on the first page or activity
     * destruction; the work is posted so it always runs on the main thread.
     */
    fun dismiss() {
        LoggerImpl.d("[AdultConfirm] dismiss")
        Handler(Looper.getMainLooper()).post {
            val resultStr: String
            // Only an exact "Y" counts as success; null, empty or any other value, including a
            // close without any link, is reported as AuthUserCanceled with -6.
            if (TextUtils.equals("Y", queryParameterResult)) {
                LoggerImpl.d("[AdultConfirm] authorization success")
                resultStr = if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    "authorization success"
                } else {
                    queryParameterResultMsg!!
                }
                result = ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    resultStr
                )
            } else {
                LoggerImpl.d("[AdultConfirm] authorization failed")
                resultStr = if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    "user canceled"
                } else {
                    queryParameterResultMsg!!
                }
                result = ResultAPI(
                    -6,
                    ResultAPI.Code.AuthUserCanceled,
                    resultStr
                )
            }
            // The fields are cleared after reporting so a later run does not inherit this outcome.
            listener?.onAuthAdultConfirm(result)
            queryParameterResult = null
            queryParameterResultMsg = null
            // Null when no activity was launched, in which case only the listener is notified.
            launchActivity?.finish()
        }
    }

    /**
     * Fills the adult_auth_check request from configuration, device and the current account, then
     * handles the reply on the callback.
     */
    fun show() {
        val httpClient = Protocol<AdultCheck> { AdultCheck() }
        httpClient.setParam(HiveKeys.KEY_api, "adult_auth_check")
        httpClient.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        httpClient.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        httpClient.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
        httpClient.setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
        httpClient.setParam(HiveKeys.KEY_country, Android.country)
        httpClient.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        httpClient.setParam(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
        httpClient.setParam(HiveKeys.KEY_uid, HiveLifecycle.getAccount().uid)
        httpClient.setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.getAccount().vidSession)
        httpClient.setParam(HiveKeys.KEY_uid_sessionkey, HiveLifecycle.getAccount().uidSession)
        httpClient.setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        httpClient.request( { httpClientResult ->
            if (httpClientResult.response.isSuccessYN()) {
                val responseResult: String? = httpClientResult.response.adultCheckResult
                val responseResultMsg: String? = httpClientResult.response.adultCheckResultMsg
                val authUrl = httpClientResult.response.contentJSONObject.optString("auth_url")
                // A missing or blank result is an invalid server response, reported with -8.
                if (responseResult.isNullOrBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthInvalidServerResponse,
                        "httpClientResponse error : responseResult is null"
                    )
                } else if (responseResult.uppercase(Locale.US) == "Y") {
                    LoggerImpl.d("[AdultConfirm] responseResult success")
                    // These ids and session keys become the POST body for auth_url.
                    val postData = JSONObject().putCI()
                    try {
                        postData.put(HiveKeys.KEY_appid.value, ConfigurationImpl.appId)
                        postData.put(
                            HiveKeys.KEY_vid_type.value,
                            HiveLifecycle.getAccount().vidType
                        )
                        postData.put(
                            HiveKeys.KEY_vid.value,
                            HiveLifecycle.getAccount().vid
                        )
                        postData.put(
                            HiveKeys.KEY_uid.value,
                            HiveLifecycle.getAccount().uid
                        )
                        postData.put(
                            HiveKeys.KEY_vid_sessionkey.value,
                            HiveLifecycle.getAccount().vidSession
                        )
                        postData.put(
                            HiveKeys.KEY_uid_sessionkey.value,
                            HiveLifecycle.getAccount().uidSession
                        )
                    } catch (e: Exception) {
                        LoggerImpl.w("[AdultConfirm] show - invalid user. ($e)")
                        result = ResultAPI(
                            -9,
                            ResultAPI.Code.AuthInvalidUser,
                            "[AdultConfirm] invalid user."
                        )
                        // Reported directly here because the return below skips the shared report
                        // at the end.
                        Handler(Looper.getMainLooper()).post {
                            listener?.onAuthAdultConfirm(result)
                        }
                        return@request
                    }
                    // putExtra returns the same Intent, so intent is that Intent with the
                    // clear-background flag set.
                    val intent = Intent().let {
                        it.putExtra("hive_ui_clear_background", true)
                    }

                    // On this branch result is not reassigned, so the report at the end is skipped
                    // while result still holds its initial -99 and the outcome arrives later
                    // through dismiss().
                    HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
                        override fun onBackPressed(): Boolean {
                            LoggerImpl.d("[AdultConfirm] onBackPressed")
                            // Back walks the page history first and dismisses only on the first
                            // page; returning true always consumes the press, and nothing happens
                            // while mWebView is null.
                            mWebView?.let {
                                if (it.canGoBack()) {
                                    it.goBack()
                                } else {
                                    this@AdultConfirmView.dismiss()
                                }
                            }
                            return true
                        }

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            LoggerImpl.d("[AdultConfirm] create view")
                            launchActivity = activity
                            // The binding is created here, inside the launched activity, so it
                            // exists only once this callback runs.
                            binding = HiveAuthv4AdultConfirmDialogBinding.inflate(activity.layoutInflater)
                            val contentView: View = binding.getRoot()
                            activity.setContentView(contentView)

                            createBaseView()
                            createWebView(activity, authUrl, postData.toString())
                        }

                        override fun onDestroy(activity: Activity) {
                            // Covers the activity being closed without isCalledFinish set, so the
                            // listener still gets a result, normally a cancel.
                            if (!isCalledFinish) {
                                this@AdultConfirmView.dismiss()
                            }
                            super.onDestroy(activity)
                        }

                    })
                } else if (responseResult.uppercase(Locale.US) == "N") {
                    // "N" skips the web step and reports Success with code 0 at once.
                    LoggerImpl.d("[AdultConfirm] onRequestNetworkTaskListener skip")
                    result = ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        "adult confirm skip"
                    )
                } else {
                    LoggerImpl.w("[AdultConfirm] onRequestNetworkTaskListener failed")
                    // Any other value, such as "X", is treated as an unsuccessful server reply
                    // carrying the server's message, with -8.
                    result = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthServerResponseNotSuccessful,
                        responseResultMsg
                    )
                }
            } else {
                LoggerImpl.w("[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(
                    -5,
                    ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,
                    "[AdultConfirm] onRequestNetworkTaskListener network error"
                )
            }
            // Sends the result set by the branches above; the Y branch and the early return do not
            // reach the listener here.
            Handler(Looper.getMainLooper()).post {
                // -99 is the initial placeholder: nothing to report yet
                if (result.errorCode != -99) {
                    listener?.onAuthAdultConfirm(result)
                }
            }
        })
    }
}
