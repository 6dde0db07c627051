/*
 * Hosts a customer-center web page in the activity's own content view and reports back when the
 * user leaves it. The init block takes over the layout, then wires the close button, progress bar
 * and web view, whose client sends every navigation through AuthV4SocialSchemeHandler. show()
 * posts account, configuration and optional chatbot data to the inquiry URL. Custom c2shub links
 * start picture capture or open an external browser, and picture results go back to the page as a
 * JavaScript callback through loadUrl. dismiss() stops loading and hands a user-cancel ResultAPI
 * to the listener on the main thread, and the listener owns closing the activity.
 */
package com.galvivo.authv4.webviewflow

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
import java.util.Locale
import org.json.JSONObject

internal class AuthV4SocialView(
    private val activity: Activity,
    private val type: DialogType,
    private val listener: DismissListener?
) {

    private val TAG = AuthV4SocialView::class.java.simpleName

    /**
     * The three lateinit views are assigned only in onCreateView and onCreateWebView, both run
     * from init, so they are ready before any public method is called.
     */
    private lateinit var progressBar: ContentLoadingProgressBar
    private lateinit var webView: HiveWebView
    private lateinit var closeButton: HiveAnimationButton

    /**
     * Overwritten in init with the activity's requested orientation, so the SENSOR default is
     * never what gets restored after the chat page.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    /**
     * Set only by the secondary constructor, and only for CHATBOT; while null, loadUrlCI adds no
     * chatbot block to the posted body.
     */
    private var chatbotJsonString: String? = null

    interface DismissListener {
        fun onDismiss(result: ResultAPI)
    }

    enum class DialogType(val value: String) {
        INQUIRY("inquiry"),
        MYINQUIRY("myinquiry"),
        CHATBOT("chatbot")
    }

    /**
     * Runs before the secondary constructor's body, so chatbotJsonString is still null here; it is
     * read only later, inside the block that loadUrlCI posts.
     */
    init {
        activity.setContentView(R.layout.hive_authv4_social_dialog)
        originOrientation = activity.requestedOrientation

        onCreateView()
        onCreateWebView()
    }

    constructor(
        activity: Activity,
        type: DialogType,
        additionalInfo: String,
        listener: DismissListener?
    ) : this(activity, type, listener) {
        // For INQUIRY and MYINQUIRY the additionalInfo argument is dropped.
        if (type == DialogType.CHATBOT) {
            chatbotJsonString = additionalInfo
        }
    }

    inner class AuthV4SocialSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")

                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.encodedQuery

                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")
                val jsonParameters = JSONObject()
                // The raw encoded query is split before decoding, so an escaped & or = inside a
                // value stays inside it. For example, "type=camera&quality=80" becomes
                // {"type":"camera","quality":"80"}, and optInt later reads "80" as 80.
                query
                    ?.takeIf { it.isNotBlank() }
                    ?.split("&".toRegex())
                    ?.dropLastWhile { it.isEmpty() }
                    ?.toTypedArray()
                    ?.forEach { parameter ->
                        parameter.split("=".toRegex(), 2)
                            .toTypedArray()
                            .also {
                                // The limit of 2 keeps later '=' in the value ("a=b=c" gives a →
                                // "b=c"); pieces with no '=' are skipped.
                                if (it.size == 2) {
                                    jsonParameters.put(Uri.decode(it[0]), Uri.decode(it[1]))
                                }
                            }
                    }

                // Returning false for http and https lets the WebView load the page itself.
                when (uriScheme) {
                    "http", "https" -> {
                        return false
                    }
                    "c2shub" -> {
                        val host = uri.host

                        val path = uri.path
                        val pathStr = path ?: ""

                        LoggerImpl.dL("schemeEvent host = $host, path = $pathStr")

                        // Other c2shub hosts are not handled here and fall through to the external
                        // ACTION_VIEW intent.
                        when (host) {
                            "getpicture" -> {
                                handleGetPictureScheme(jsonParameters)
                                return true
                            }
                            "openbrowser" -> {
                                handleOpenBrowserScheme(jsonParameters)
                                return true
                            }
                        }
                    }
                }

                // Anything not handled above is passed on to an external application
                try {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            data = uri
                        }
                    )
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                // Returns true even when no app accepted the intent, so the WebView never tries to
                // load the unknown scheme itself.
                return true
            } catch (ignored: Exception) {
                // Any other exception returns false and leaves the URL to the WebView.
                return false
            }
        }

        private fun handleOpenBrowserScheme(jsonParameters: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$jsonParameters]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")

            val url = jsonParameters.optString("url")

            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                )
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }

        private fun handleGetPictureScheme(jsonParameters: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$jsonParameters]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")

            // Defaults apply when the page omits a key: gallery, 500, JPEG and 100. A type other
            // than camera or gallery does nothing, and the page gets no callback.
            val type = jsonParameters.optString("type", "gallery")
            val maxLongSize = jsonParameters.optInt("maxLongSize", 500)
            val outputFileType = jsonParameters.optString("outputFileType", "JPEG")
            val quality = jsonParameters.optInt("quality", 100)

            if (type == "camera") {
                HivePicture.getPictureFromCamera(
                    maxLongSize, outputFileType, quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            // A failed or null result sends an empty string, so the page callback
                            // always gets a string argument.
                            loadUrl("javascript:window['native'].getPictureCallback('${if (result.isSuccess) base64encodeString ?: "" else ""}')")
                        }
                    }
                )
            } else if (type == "gallery") {
                HivePicture.getPictureFromPhotoPicker(
                    maxLongSize, outputFileType, quality,
                    object : HivePicture.HivePictureResultListener {
                        override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                            loadUrl("javascript:window['native'].getPictureCallback('${if (result.isSuccess) base64encodeString ?: "" else ""}')")
                        }
                    }
                )
            }
        }
    }

    inner class AuthV4SocialWebViewClient : HiveWebViewClient(AuthV4SocialSchemeHandler()) {

        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build()
                .toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient onPageStarted url = $url")

            progressBar.show()
            // Pages on the chatbot chat path are forced to portrait, and the next non-chat page
            // restores the orientation saved in init.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            // The toast is skipped when the description is null or blank.
            LoggerImpl.d(TAG, "AuthV4SocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            showToast("Error : $description")
        }
    }

    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")

        // The token is refreshed from the current account on every call, before the load is queued
        // on the web view.
        webView.oauthToken = HiveLifecycle.getAccount().oauthToken
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * The body is built inside post, so account and configuration values are read when the block
     * runs, not when loadUrlCI is called.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d(TAG, "loadUrlCI() url = $url")
        webView.post {
            val jsonParameters = JSONObject()
            jsonParameters.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            jsonParameters.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            jsonParameters.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            jsonParameters.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            jsonParameters.put(HiveKeys.KEY_hive_theme, ConfigurationImpl.hiveTheme.value.lowercase(Locale.US))
            jsonParameters.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
            if (type == DialogType.MYINQUIRY) {
                jsonParameters.put(HiveKeys.KEY_anchor, "INQUIRIES")
            }
            chatbotJsonString?.let { chatbotJsonString ->
                val chatbotData = JSONObject()
                chatbotData.put(HiveKeys.KEY_action, "click_chatbot")
                // An empty string is sent as it is; any other value must be JSON object text, or
                // the JSONObject constructor throws.
                if (chatbotJsonString.isEmpty()) {
                    chatbotData.put(HiveKeys.KEY_param, chatbotJsonString)
                } else {
                    chatbotData.put(HiveKeys.KEY_param, JSONObject(chatbotJsonString))
                }

                // The chatbot block goes in as a JSON string, not as a nested object.
                jsonParameters.put(HiveKeys.KEY_chatbot, chatbotData.toString())
            }

            // The user-engagement module is optional, and when it is present it may add its own
            // parameters to the same body.
            HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name)?.let { hiveModule ->
                (hiveModule as? HiveUserEngagement)?.appendEventQueryParameters(jsonParameters)
            }

            webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            // encodeToByteArray gives the body as UTF-8 bytes.
            webView.postUrlCI(url, jsonParameters.toString().encodeToByteArray())
        }
    }

    private fun onCreateView() {
        closeButton = activity.findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        progressBar = activity.findViewById(R.id.progressBar)
        // Hidden until onPageStarted shows it, and onPageFinished hides it again.
        progressBar.hide()
    }

    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.setWebViewClient(AuthV4SocialWebViewClient())
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                // Returning true marks the console message as handled once it is logged.
                return true
            }
        })

        with(webView.settings) {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            // LOAD_NO_CACHE makes every load go to the network, so the served pages are never
            // cached copies.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }

    private fun showToast(message: String?) {
        // runOnUiThread lets toasts come from callbacks that may run off the main thread.
        if (!message.isNullOrBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun dismiss() {
        LoggerImpl.d(TAG, "dismiss()")
        // The guard avoids UninitializedPropertyAccessException if webView has not been assigned
        // yet.
        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        // The listener runs later on the main looper, after dismiss returns; every call posts
        // another result, with code -6 and SocialHIVESocialDialogClosed.
        Handler(Looper.getMainLooper()).post {
            listener?.onDismiss(
                ResultAPI(
                    -6,
                    ResultAPI.Code.SocialHIVESocialDialogClosed,
                    "User Cancel"
                )
            )
        }
    }

    fun onBackPressed(): Boolean {
        // Back moves one step through the web history, and only on the first page does it dismiss;
        // returning true always tells the caller the press was consumed.
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    fun show() {
        // All three types post to the same inquiry URL, and only the body built in loadUrlCI
        // differs between them.
        when (type) {
            DialogType.INQUIRY,
            DialogType.MYINQUIRY,
            DialogType.CHATBOT -> {
                loadUrlCI(UrlManager.CustomerCenter.inquiry)
            }
        }
    }
}
