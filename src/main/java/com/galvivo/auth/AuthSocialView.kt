/*
 * Shows a social or customer-center web page inside the given Activity and reports back to
 * closeHandler when the user leaves. The init block inflates the layout, records the current
 * orientation, and sets up the close button, progress bar and WebView. show() picks the URL and
 * dialog type from subPath, and loadUrlCI posts a JSON body built from account, language and
 * optional additional info. While pages load, AuthSocialWebViewClient toggles the progress bar and
 * forces portrait on chatbot URLs, and AuthSocialSchemeHandler routes each navigation: http(s)
 * stays in the WebView, c2shub getpicture and openbrowser are handled natively, and other schemes
 * go to an external ACTION_VIEW intent. dismiss() stops loading and posts a user-cancel result to
 * closeHandler on the main thread.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import org.json.JSONObject

/**
 * Constructing this runs init at once, so the activity must be ready to accept setContentView.
 * additionalInfo is read only by loadUrlCI.
 */
internal class AuthSocialView(private val activity: Activity, private val subPath: String, private var additionalInfo: String?, private val closeHandler: SocialHive.ShowHiveDialogDataListener) {
    private lateinit var url: String
    private lateinit var type: SocialHive.HiveDialogType
    private val TAG = AuthSocialView::class.java.simpleName
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var closeButton: HiveAnimationButton
    /**
     * Replaced in init by the activity's own requested orientation, and restored when navigation
     * leaves the chatbot page.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    private var closeParam: JSONObject? = null

    inner class AuthSocialWebViewClient : HiveWebViewClient(AuthSocialSchemeHandler()) {
        /**
         * Keeps only scheme, authority and path, so a query or fragment containing the chatbot
         * path cannot trigger the portrait rule.
         */
        private fun getUrlWithoutParameters(url: String?): String {
            val uri = Uri.parse(url)
            return Uri.Builder().scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageStarted url = $url")
            progressBar.show()

            // The chatbot page is shown in portrait only
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                // Restores only from portrait, so an orientation set elsewhere to something other
                // than portrait is left untouched.
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        /**
         * The description is shown as a toast; showToast drops a null or blank one.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthSocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            showToast("Error : $description")
        }
    }

    inner class AuthSocialSchemeHandler : HiveSchemeHandler() {
        /**
         * Returns true when the navigation is consumed here. Returns false to let the WebView load
         * it itself, which happens for http/https and for any exception thrown while parsing or
         * dispatching.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url)
                val scheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $scheme, query = $query")

                val param = JSONObject()
                if (!query.isNullOrBlank()) {
                    // Trailing empty pieces are dropped, and each item splits at its first '='
                    // only. For example, "a=b%3Dc&x" gives {a: "b=c"}, and "x" is skipped for
                    // lacking '='. A repeated key keeps its last value because JSONObject.put
                    // replaces.
                    val queryArrays = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (queryItem in queryArrays) {
                        val splitValue = (queryItem).split("=".toRegex(), 2).toTypedArray()
                        if (splitValue.size == 2) {
                            param.put(Uri.decode(splitValue[0]), Uri.decode(splitValue[1]))
                        }
                    }
                }

                // A null or unlisted scheme, or a c2shub URL with an unknown host, falls through
                // to the external intent below.
                when (scheme) {
                    "http", "https" -> {
                        return false
                    }
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.dL("schemeEvent host = $host, path = $path")
                        when (host) {
                            "getpicture" -> {
                                handleGetPictureScheme(param)
                                return true
                            }
                            "openbrowser" -> {
                                handleOpenBrowserScheme(param)
                                return true
                            }
                            else -> {}
                        }
                    }
                }

                // The result is still true after a failed launch, so the WebView never tries to
                // load a non-web scheme itself.
                try {
                    val browser = Intent(Intent.ACTION_VIEW)
                    browser.data = uri
                    activity.startActivity(browser)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        private fun handleGetPictureScheme(param: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$param]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            // Defaults are gallery, 500, JPEG and 100. Any other type returns without a callback,
            // so the page never hears back.
            val type = param.optString("type", "gallery")
            val maxLongSize = param.optInt("maxLongSize", 500)
            val outputFileType = param.optString("outputFileType", "JPEG")
            val quality = param.optInt("quality", 100)

            when (type) {
                "camera" -> {
                    HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // On failure or a null result the page receives an empty string. The
                            // base64 text is embedded inside single quotes in a javascript: URL.
                            loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString?.takeIf { result.isSuccess } ?: ""}')")
                        }
                    })
                }
                "gallery" -> {
                    HivePicture.getPictureFromPhotoPicker(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            loadUrl("javascript:window['native'].getPictureCallback('${base64encodeString?.takeIf { result.isSuccess } ?: ""}')")
                        }
                    })
                }
                else -> return
            }
        }

        private fun handleOpenBrowserScheme(param: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$param]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            // If no activity can handle the intent, a toast is shown instead of an exception
            // propagating.
            val url = param.optString("url")
            try {
                val browser = Intent(Intent.ACTION_VIEW)
                browser.data = Uri.parse(url)
                activity.startActivity(browser)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }
    }

    /**
     * additionalInfo is null here, so loadUrlCI adds neither a chatbot nor an additionalInfo key.
     */
    constructor(activity: Activity, subPath: String, closeHandler: SocialHive.ShowHiveDialogDataListener) : this(activity, subPath, null, closeHandler)

    init {
        // Must come before onCreateView and onCreateWebView, which look up views in this layout.
        // The orientation is captured before any page can force portrait.
        activity.setContentView(R.layout.hive_authv4_social_dialog)
        originOrientation = activity.requestedOrientation
        onCreateView()
        onCreateWebView()
    }

    /**
     * Without a match the URL is undefinedRequest plus subPath, with type INQUIRY. Both MYINQUIRY
     * and INQUIRY load the inquiry page, and MYINQUIRY also sets the type so loadUrlCI adds the
     * INQUIRIES anchor.
     */
    fun show() {
        url = UrlManager.SocialWeb.undefinedRequest + subPath
        type = SocialHive.HiveDialogType.INQUIRY

        if (subPath == SocialHive.HiveDialogType.MYINQUIRY.value) {
            type = SocialHive.HiveDialogType.MYINQUIRY
            url = UrlManager.CustomerCenter.inquiry
        } else if (subPath == SocialHive.HiveDialogType.INQUIRY.value) {
            url = UrlManager.CustomerCenter.inquiry
        }
        loadUrlCI(url)
    }

    /**
     * The token is refreshed before each load. The load itself is posted to the view's message
     * queue, which is how the picture callbacks push javascript into the page.
     */
    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        webView.oauthToken = HiveLifecycle.getAccount().oauthToken
        webView.post {
            webView.loadUrl(url)
        }
    }

    private fun loadUrlCI(url: String) {
        // The body is built inside the posted runnable, so account values are read when it runs,
        // after show() has set type.
        webView.post {
            val params = JSONObject()
            // Login
            params.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            params.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)

            // System
            params.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            params.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            params.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

            // Custom
            if (type == SocialHive.HiveDialogType.MYINQUIRY) {
                params.put(HiveKeys.KEY_anchor, "INQUIRIES")
            }

            // For the chatbot, an empty additionalInfo is sent as an empty string, while non-empty
            // text must parse as a JSON object or JSONObject throws. The chatbot block is stored
            // as a JSON string, not as a nested object.
            if (additionalInfo != null) {
                if (subPath == SocialHive.HiveDialogType.CHATBOT.value) {
                    val chatbotParams = JSONObject()
                    chatbotParams.put(HiveKeys.KEY_action, "click_chatbot")

                    additionalInfo?.let {
                        if (it.isEmpty()) {
                            chatbotParams.put(HiveKeys.KEY_param, it)
                        } else {
                            chatbotParams.put(HiveKeys.KEY_param, JSONObject(it))
                        }

                        params.put(HiveKeys.KEY_chatbot, chatbotParams.toString())
                    }
                } else {
                    // For other pages, only non-empty additionalInfo is added.
                    additionalInfo?.let {
                        if (it.isNotEmpty()) {
                            params.put(HiveKeys.KEY_additionalInfo, it)
                        }
                    }
                }
            }

            // Append engagement queries
            val userEngagement = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
            userEngagement?.appendEventQueryParameters(params)

            webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            // Kotlin's toByteArray encodes the JSON text as UTF-8 for the POST body.
            webView.postUrlCI(url, params.toString().toByteArray())
        }
    }

    private fun onCreateView() {
        // The !! makes a view missing from the layout fail construction immediately.
        closeButton = activity.findViewById(R.id.closeButton)!!
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        progressBar = activity.findViewById(R.id.progressBar)!!
        progressBar.hide()
    }

    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)!!
        webView.webViewClient = AuthSocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the console message as handled after it is logged.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        }

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"
        // Every load goes to the network instead of the cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Wrapped in runOnUiThread so it can be called from any thread.
     */
    private fun showToast(message: String?) {
        message?.let {
            if (!it.isBlank()) {
                activity.runOnUiThread { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Guarded because webView is lateinit. The callback is posted to the main looper, so it runs
     * after the current work, with code -6 and closeParam as data.
     */
    fun dismiss() {
        if (::webView.isInitialized) {
            webView.stopLoading()
        }

        Handler(Looper.getMainLooper()).post {
            closeHandler.onShowHiveDialogWithData(ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), closeParam)
        }
    }

    /**
     * Always returns true, so the back press is consumed. It either steps back one history entry
     * or, with no history, dismisses.
     */
    fun onBackPressed(): Boolean {
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }
}
