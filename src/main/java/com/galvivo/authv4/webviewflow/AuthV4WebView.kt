/*
 * Shows a web page over the given Activity as a dimmed full-screen layer with a close button,
 * loads it by GET or POST, and reports the outcome through AuthV4WebViewListener. The secondary
 * constructor builds the layout and WebView settings at once; show() then attaches the current
 * account's token and loads. WebViewCallBack drives the spinner, a load timeout and error capture,
 * and retries once on a mirror URL. AuthV4WebSchemeHandler intercepts custom-scheme navigations,
 * may store the URL in select, and closes. Every close path ends in dismiss(), which posts one
 * callback, onWebViewFinish when no error code was stored and onReceivedError otherwise, then
 * drops the listener.
 */
package com.galvivo.authv4.webviewflow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.core.Logger
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.applyDisplayCutoutMargin
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The primary constructor only keeps the Activity; the secondary constructor fills in the load
 * parameters and the listener, then builds the view right away.
 */
open class AuthV4WebView(
    var activity: Activity,
) {
    /**
     * Start URL of the flow; reloadMirrorUrl may replace it, and internalBackPressed compares the
     * current history entry against it.
     */
    var url = ""
    var closeButtonType: CloseButtonType = CloseButtonType.TYPE_NORMAL
    /**
     * Full URL of the scheme navigation that ended the flow, passed to onWebViewFinish; it stays
     * null when the close button or back key ends the flow.
     */
    var select: String? = null
    internal var loadingText: String? = "Loading..."

    init {
        // Replaces the literal default with the localized resource string; this runs after the
        // initializer above because Kotlin runs initializers and init blocks in declaration order.
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    /**
     * When non-blank, loadWebView sends this body as a POST instead of a plain GET.
     */
    var postData: String? = null

    /**
     * A navigation whose scheme and host both equal these values ends the flow; scheme alone also
     * routes navigations to handleHiveScheme.
     */
    var scheme: String? = null
    var host: String? = null

    var authV4WebViewDialogListener: AuthV4WebViewListener? = null

    /**
     * Assigned in createWebView; dismiss checks isInitialized, but internalBackPressed and
     * loadWebView assume it is set.
     */
    lateinit var webView: HiveWebView
    var progressBar: ProgressBar? = null

    /**
     * 0 means no error; a nonzero value stored by receivedErrorEvent makes dismiss report
     * onReceivedError instead of onWebViewFinish.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    constructor(
        activity: Activity,
        url: String,
        postData: String? = null,
        scheme: String? = null,
        host: String? = null,
        buttonType: CloseButtonType = CloseButtonType.TYPE_NORMAL,
        onPostWebViewListener: AuthV4WebViewListener
    ) : this(activity) {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.url = url
        // Null or blank bodies become an empty string, which loadWebView still treats as blank and
        // loads by GET.
        this.postData = if (postData.isNullOrBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        closeButtonType = buttonType
        authV4WebViewDialogListener = onPostWebViewListener
        // The layout replaces the Activity content here, so show() only has to load the page.
        createWebView()
    }

    /**
     * Runs for the first load and for a mirror retry, setting the current account's OAuth token on
     * the view each time; a failed POST is only logged, so no listener callback follows from it.
     */
    private fun loadWebView() {
        webView.oauthToken = HiveLifecycle.getAccount().oauthToken
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            runCatching {
                // Kotlin's toByteArray encodes the body as UTF-8.
                webView.postUrlCI(url, postData?.toByteArray())
            }.onFailure {
                Logger.w("[AuthV4WebViewDialog] loadWebView catching: $it")
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun createWebView(webViewClient: HiveWebViewClient = WebViewCallBack(AuthV4WebSchemeHandler())) {
        activity.run {
            // setContentView replaces the Activity's whole content, and each view lookup below
            // depends on ids from this layout.
            setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))

            // 배경색 투명도 추가
            val dimBackground = ColorDrawable(Color.BLACK)
            // 204 of 255 makes the black backdrop about 80% opaque behind the transparent WebView.
            dimBackground.alpha = 204
            window?.decorView?.background = dimBackground

            webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
            webView.setBackgroundColor(Color.TRANSPARENT)

            progressBar =
                activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
            // The spinner starts hidden; onPageStarted shows it and page finish, timeout or error
            // hide it again.
            progressBar?.visibility = View.GONE

            val closeButton =
                activity.findViewById<HiveAnimationButton>(
                    Resource.getViewId(
                        activity,
                        "hive_authv4_close_button"
                    )
                )

            if (this is HiveUiActivity) {
                // The cutout margin is applied only inside HiveUiActivity when the activity does
                // not already letterbox the cutout.
                if (!hasCutoutLetterbox) closeButton.applyDisplayCutoutMargin()
            }

            // The qualifier is needed because inside activity.run the bare receiver is the
            // Activity.
            this@AuthV4WebView.setButtonType(closeButtonType, closeButton)
            closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    dismiss()
                }
            })
            setWebViewSettings(webViewClient)
        }
    }

    open fun dismiss() {
        progressBar?.visibility = View.GONE
        // Guarded because dismiss can run before createWebView has assigned the view.
        if (::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }
        val view = this
        val handler = Handler(Looper.getMainLooper())
        // Posted to the main looper, so the callback runs after the current WebView callback
        // returns and reads the error fields as they stand then.
        handler.post {
            if (view.authV4WebViewDialogListener != null) {
                LoggerImpl.d(
                    AuthV4.TAG, "[AuthV4WebViewDialog] Code check :::: ${view.webViewErrorCode}\n"
                )
                when (view.webViewErrorCode) {
                    0 -> {
                        view.authV4WebViewDialogListener?.onWebViewFinish(view.select)
                    }

                    else -> {
                        view.authV4WebViewDialogListener?.onReceivedError(
                            view.webViewErrorCode,
                            view.webViewDescription,
                            view.webViewFailingUrl
                        )

                    }
                }
                // Clearing the listener means that when several paths call dismiss (close button,
                // back key, scheme, error), only the first queued post reports.
                view.authV4WebViewDialogListener = null
            }
        }
    }

    open fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        var bExit = true
        when (uri.host) {
            "getpicture" -> {
                bExit = false
                var type: String? =null
                try {
                    type = uri.getQueryParameter("type")
                }catch (e:Exception){
                    // The gallery fallback applies only when reading the parameter throws, as it
                    // does for non-hierarchical URIs; a missing type stays null, and then neither
                    // picker runs.
                    type = "gallery"
                    e.printStackTrace()
                }
                val maxLongSize: Int = try {
                    // A missing value gives 500, and a non-numeric value throws
                    // NumberFormatException and also gives 500.
                    uri.getQueryParameter("maxLongSize")?.toInt() ?: 500
                }catch (e:Exception){
                    e.printStackTrace()
                    500
                }
                var outputFileType: String = "JPEG"
                try {
                    uri.getQueryParameter("outputFileType")?.let {
                        outputFileType  = it
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
                val quality: Int = try {
                    uri.getQueryParameter("quality")?.toInt() ?: 100
                }catch (e:Exception){
                    e.printStackTrace()
                    100
                }

                // The page stays open; the result comes back by running
                // window['native'].getPictureCallback with the base64 image, or with an empty
                // string on failure.
                if (type == "camera"){
                    HivePicture.getPictureFromCamera(
                        maxLongSize,
                        outputFileType,
                        quality,
                        object : HivePicture.HivePictureResultListener{
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                            }
                        }
                    )
                }else if (type == "gallery"){
                    HivePicture.getPictureFromPhotoPicker(
                        maxLongSize,
                        outputFileType,
                        quality,
                        object :HivePicture.HivePictureResultListener{
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                            }
                        }
                    )
                }
            }

            "openbrowser" -> {
                try {
                    // The close parameter decides whether the page closes after the browser
                    // starts; any exception while building or starting the intent forces a close.
                    bExit = uri.getBooleanQueryParameter("close", false)
                    val browser = Intent(Intent.ACTION_VIEW)
                    browser.data = Uri.parse(uri.getQueryParameter("url"))
                    activity.startActivity(browser)
                } catch (e: Exception) {
                    e.printStackTrace()
                    bExit = true
                }
            }
        }
        // Reached with bExit true for unknown hosts, for openbrowser with close=true, or on
        // failure; the full URI then goes to onWebViewFinish through dismiss.
        if (bExit) {
            select = uri.toString()
            this.dismiss()
        }
        return true
    }

    /**
     * Example: start at A and navigate to B; back returns to A, and back at A closes the page,
     * because history is only walked while the current entry differs from url.
     */
    internal open fun internalBackPressed(): Boolean {
        // 페이지가 과거의 페이지로 이동한 경우
        val currentList = webView.copyBackForwardList()
        val uri = currentList?.currentItem?.url
        // goback
        if (uri != this.url && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        progressBar?.visibility = View.GONE
        if (webView.isShown) {
            webView.stopLoading()
        }
        dismiss()
        return true
    }

    open fun onBackPressed(): Boolean {
        return internalBackPressed()
    }

    /**
     * TYPE_THEME falls into the empty else branch, so the button keeps whatever the layout gives
     * it.
     */
    fun setButtonType(buttonType: CloseButtonType, button: HiveAnimationButton) {
        when (buttonType) {
            // In case of TYPE_NONE button is hidden.
            CloseButtonType.TYPE_NONE -> {
                button.visibility = View.GONE
            }

            CloseButtonType.TYPE_NORMAL -> {
                // Each visible style pairs an up image, used as the resting and on image, with a
                // down image used as the off image.
                val p = R.drawable.hive_default_popup_btn_close_up_dark
                button.setImageResource(p)
                button.offAnimationResourcesId =
                    R.drawable.hive_default_popup_btn_close_down_dark
                button.onAnimationResourcesId =
                    p
            }

            CloseButtonType.TYPE_SIGN_IN_APPLE -> {
                val p = R.drawable.hive_default_popup_btn_close_up
                button.setImageResource(p)
                button.offAnimationResourcesId =
                    R.drawable.hive_default_popup_btn_close_down
                button.onAnimationResourcesId =
                    p
            }
            else -> {

            }
        }
    }

    /**
     * JavaScript is enabled so pages can run the native picture callback and open windows;
     * LOAD_NO_CACHE makes each load fetch from the network.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setWebViewSettings(
        webViewClient: HiveWebViewClient,
        chromeClient: WebChromeClient? = null
    ) {
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.domStorageEnabled = true
        webView.setPadding(0, 0, 0, 0)

        webView.setWebViewClient(webViewClient)
        // The chrome client is replaced only when one is passed; otherwise the view's current one
        // stays.
        chromeClient?.let {
            webView.webChromeClient = it
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically= true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    open fun show() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        // With the secondary constructor the view already exists, so this only creates it for
        // instances built with the primary constructor.
        if (!::webView.isInitialized) createWebView()
        loadWebView()
    }

    /**
     * Holds the timeout and retry state for one client instance, so a new client gets a fresh
     * mirror retry.
     */
    open inner class WebViewCallBack(
        schemeHandler: SchemeHandler
    ) : HiveWebViewClient(schemeHandler) {
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            // Clearing the flag turns any timeout message still pending into a no-op.
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        // 로딩 시간이 초과되면 미러 URL로 다시 시도
        var webViewTimeoutFlag = true
        /**
         * Allows one mirror attempt per client; reloadMirrorUrl spends it with getAndSet.
         */
        val reLoadFlag = AtomicBoolean(true)
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            webViewTimeoutFlag = true
            progressBar?.visibility = View.VISIBLE
            // Each page start restarts the timer: pending messages are removed and a new one is
            // sent after httpConnectTimeout seconds, e.g. 10 becomes 10000 ms.
            timeoutHandler.removeCallbacksAndMessages(null)
            timeoutHandler.sendEmptyMessageDelayed(
                0,
                ConfigurationImpl.httpConnectTimeout * 1000L
            )
            super.onPageStarted(view, url, favicon)
        }

        private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // 한번만 실행
                        if (webViewTimeoutFlag) {
                            webViewTimeoutFlag = false
                            progressBar?.visibility = View.GONE
                            reloadMirrorUrl()
                        }
                    }

                    else -> {
                    }
                }
                super.handleMessage(msg)
            }
        }

        /**
         * Returns true only when the one retry is still unused and UrlManager gives a mirror; a
         * null mirror still uses up the retry. Replacing url also changes the start entry that
         * back navigation compares against.
         */
        private fun reloadMirrorUrl(): Boolean {
            if (this@WebViewCallBack.reLoadFlag.getAndSet(false)) {
                UrlManager.getMirrorUrl(url)?.let {
                    url = it
                    LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $it")
                    LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")
                    if (Configuration.useLog) {
                        Android.runOnMainThread {
                            Toast.makeText(Configuration.context, "[AuthV4WebView] Mirror Url: $it", Toast.LENGTH_LONG).show()
                        }
                    }
                    loadWebView()

                    return true
                }
            }
            return false
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[AuthV4WebViewDialog] \nreceivedErrorEvent: ${errorCode}${description}\n"
            )
            // mirror url.
            if (reloadMirrorUrl()) return
            // The error is stored only when no mirror retry was started, so dismiss reports it
            // through onReceivedError.
            this@AuthV4WebView.webViewErrorCode = errorCode
            this@AuthV4WebView.webViewDescription = description
            this@AuthV4WebView.webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            this@AuthV4WebView.dismiss()
        }
    }

    inner class AuthV4WebSchemeHandler : HiveSchemeHandler(){
        @SuppressLint("MissingSuperCall")
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent")
            try {
                // Both scheme and host must match; the ending URL becomes select and closes the
                // flow with onWebViewFinish.
                if (this@AuthV4WebView.scheme == scheme.scheme && this@AuthV4WebView.host == scheme.host) {
                    this@AuthV4WebView.select = scheme.url
                    this@AuthV4WebView.dismiss()
                    return true
                } else {
                    when(scheme.scheme){
                        "hive","c2shub",this@AuthV4WebView.scheme ->{
                            val uri = Uri.parse(scheme.url)
                            return handleHiveScheme(uri)
                        }
                        else ->{}
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Other schemes, and any exception thrown above, fall back to the base handler.
            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * While a listener is set, each dismiss post calls exactly one of these methods, chosen by
     * webViewErrorCode.
     */
    interface AuthV4WebViewListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * setButtonType handles TYPE_THEME through its empty else branch, so it changes nothing.
     */
    enum class CloseButtonType {
        TYPE_NONE, TYPE_NORMAL, TYPE_THEME, TYPE_SIGN_IN_APPLE
    }

}
