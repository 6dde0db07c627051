/*
 * Shows a web page full-screen inside the host activity, where a user signs in, binds a guest
 * account or uses social services, and reports how the page ended to a listener. The constructors
 * inflate the layout, hide the window until the first page has loaded, and set up the WebView.
 * show() then posts account data to the page's URL. Custom-scheme navigations from the page go
 * through SocialWebSchemeHandler to handle* methods. These either answer the page by loading a
 * javascript: URL through loadUrl, or fill closeParam and call dismiss(). dismiss() turns
 * closeParam into a ResultAPI for the listener on the main thread, so each flow must set
 * closeParam before it dismisses.
 */
package com.galvivo.social

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one page session: the views found in the inflated layout, the flags that control when the
 * window becomes visible, and the closeParam object that dismiss() hands to the listener. Build it
 * and assign url, then call show(); url is lateinit, so the three-argument constructor alone
 * leaves show() unable to read it.
 */
class SocialDialog {
    companion object {
        private const val REQUEST_PERMISSIONS = 583286
        private const val NATIVE_BAR = 1109826
        private const val CLOSE_BUTTON = 1108829

        /**
         * Both factories pass shouldShow = false, so the dialog stays hidden until the first page
         * finishes loading. isClear is taken only here, and it selects the translucent bar
         * styling.
         */
        fun loginHive(activity: Activity, isClear: Boolean, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.login
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false,isClear,listener)
        }

        /**
         * Uses the four-argument constructor, so isClear keeps its default of false and the bars
         * keep the layout's own background.
         */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener ): SocialDialog {
            val url =  UrlManager.SocialWeb.logout
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }
    }

    /**
     * When true, internalShow reveals the window right after the request is posted. When false,
     * the window is revealed on the first onPageFinished, and a load error dismisses the dialog.
     */
    private val shouldShow: Boolean
    /**
     * Receives exactly one result per dismiss() call. When it is null, dismiss() still stops
     * loading but reports nothing.
     */
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?
    internal var closeParam: JSONObject? = null
    /**
     * Set before any dismissal or hand-off so that a page finishing late cannot make the window
     * visible again through showWebView().
     */
    private var isDismissing = false
    private var isClear = false

    internal lateinit var url: String
    /**
     * PKCE verifier created in loadUrlCI for login and guest-bind pages. It is kept here so that
     * code outside this class that exchanges the returned authorization code can read it.
     */
    internal var codeVerifier: String? = null

    private val appCompatActivity: Activity
    private var hiveDialogType: SocialHive.HiveDialogType = SocialHive.HiveDialogType.HOME
    private var additionalInfo: String? = null

    /**
     * Orientation captured at construction. onPageStarted restores it when the page leaves the
     * portrait-locked chat page.
     */
    private var originOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    private var socialRootView: LinearLayout? = null

    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var spinner: ProgressBar
    private lateinit var webView: HiveWebView
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView


    /**
     * Press feedback for the close label and arrow. ACTION_DOWN runs the change animation and
     * release or leaving the area runs the reverse.
     */
    private lateinit var closeButtonTextAnimation: ColorAnimation
    private lateinit var closeButtonAnimation: ColorAnimation


    /**
     * Read-only access to the host activity for the provider callbacks and the helper tasks that
     * get this dialog passed in.
     */
    val activity: Activity get() = appCompatActivity

    /**
     * Primary constructor; every other constructor runs it first. The content view must be set
     * before the findViewById calls, and the views must be found before updateNativeTopBar and the
     * touch listeners use them.
     */
    constructor(activity: Activity, shouldShow: Boolean,  closeHandler: SocialHive.ShowHiveDialogDataListener?) {
        appCompatActivity = activity
        this.shouldShow = shouldShow
        this.closeHandler = closeHandler

        activity.setContentView(Resource.getLayoutId(activity, "social_dialog"))
        this.socialRootView = activity.findViewById(Resource.getViewId(activity, "social_dialog_root"))

        topLayout = activity.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))
        bottomLayout = activity.findViewById(Resource.getViewId(activity, "social_DialogBottomWebview"))
        spinner = activity.findViewById(Resource.getViewId(activity, "social_HiveSpinner"))
        webView = activity.findViewById(Resource.getViewId(activity, "social_HiveWebview"))
        closeButton = activity.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))
        closeButtonText = activity.findViewById(Resource.getViewId(activity, "social_BackToGame"))


        // Sizes the top bar for the current display; DummyView repeats this on each configuration
        // change.
        updateNativeTopBar()

        // addContentView appends this zero-content view next to the inflated layout. Its only job
        // is to receive onConfigurationChanged so the bar can be resized.
        activity.addContentView(DummyView(activity), RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT))

        // Taken after setContentView and before any page loads, so it holds the activity's own
        // orientation and not the portrait lock used for the chat page.
        originOrientation = activity.requestedOrientation

        // (0.46 * 255).toInt() is 117, so both overlays are roughly 46% opaque: white over the
        // label text and black behind the arrow. Each animates over 150 ms.
        val closeOverlay = Color.argb((0.46 * 255).toInt(), 0xff, 0xff, 0xff)
        val linkerColor = Color.argb((0.46 * 255).toInt(), 0, 0, 0)
        closeButtonTextAnimation= ColorAnimation(closeButtonText, Color.WHITE, closeOverlay, 150)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, linkerColor, 150)
        // Both views share one handler so that a touch on either one acts on the whole
        // label-plus-arrow area.
        closeButtonText.setOnTouchListener { view, motionEvent ->
            onCloseButtonTouch(motionEvent, 150)
        }
        // The arrow's event x is relative to the arrow. Adding (closeButton.left -
        // closeButtonText.left) makes it relative to the label's left edge, which is the left edge
        // of the hit rect in onCloseButtonTouch. For example, with the label at left 100 and the
        // arrow at left 180, a touch at x = 5 on the arrow becomes 85.
        closeButton.setOnTouchListener { view, motionEvent ->
            motionEvent.setLocation(motionEvent.x + (closeButton.left - closeButtonText.left), motionEvent.y)
            onCloseButtonTouch(motionEvent, 150)
        }
        // The page's custom schemes only reach SocialWebSchemeHandler through this client. The
        // empty chrome client gives the page default handling of dialogs and windows.
        webView.webViewClient = SocialWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {}
        webView.setVerticalScrollbarOverlay(true)

        // JavaScript must stay on because every reply to the page is a javascript: URL that calls
        // window['native'] functions. With LOAD_NO_CACHE, every show fetches the pages fresh.
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.saveFormData = false
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // The decor view and the root start out GONE, so the user never sees a blank or
        // half-loaded page. showWebView() makes both visible.
        activity.window?.run {
            attributes.windowAnimations = android.R.style.Animation_Dialog
            decorView.visibility = View.GONE
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            socialRootView?.visibility = View.GONE
        }

        // On API 29 and below, resizing for the keyboard is done by hand with padding in
        // setupKeyboardLayoutAdjust. On newer versions only SOFT_INPUT_ADJUST_RESIZE is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            setupKeyboardLayoutAdjust()
        }
        LoggerImpl.i("SocialDialog setTransparentUI() call")
        // At this point isClear is still false, because the secondary constructor sets it only
        // after this body returns. The call therefore only logs, and the five-argument constructor
        // calls setTransparentUI again.
        setTransparentUI()
    }

    constructor(activity: Activity, url: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, shouldShow, closeHandler) {
        this.url = url
    }

    /**
     * Second setTransparentUI call: isClear is now assigned, so the translucent bars take effect
     * here.
     */
    constructor(activity: Activity, url: String, shouldShow: Boolean, isClear: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, shouldShow, closeHandler) {
        this.url = url
        this.isClear = isClear
        setTransparentUI()
    }

    /**
     * hiveDialogType and additionalInfo are read only when loadUrlCI builds the request body. Type
     * CHATBOT wraps additionalInfo in a chatbot entry; any other type passes it through as is.
     */
    constructor(activity: Activity, url: String, hiveDialogType: SocialHive.HiveDialogType, additionalInfo: String?, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(activity, url, shouldShow, closeHandler) {
        this.hiveDialogType = hiveDialogType
        this.additionalInfo = additionalInfo
    }

    /**
     * isDismissing is set and loading stops on the caller's thread at once, but the listener is
     * called later from a main-looper post. A page finishing in between cannot make the window
     * visible. This method never closes the activity itself; what happens next is up to the
     * listener.
     */
    fun dismiss() {
        isDismissing = true
        webView.stopLoading()
        LoggerImpl.d("runCloseCallback")
        Handler(Looper.getMainLooper()).post {
            if(closeHandler == null) return@post
            // The JSON error_code picks the result, and a missing code defaults to -1, which falls
            // into the else branch. For example, {"error_code":0,"uid":"…"} gives Success together
            // with the same JSON, while {"error_code":1801} gives AuthInvalidUser. The RefundUser
            // code matches by its own value, and -12000 maps to CommonLibraryMissing.
            closeParam?.let{ json ->
                val errorCode = json.optInt("error_code", -1)
                when (errorCode) {
                    0 -> {
                        closeHandler.onShowHiveDialogWithData(ResultAPI(0, ResultAPI.Code.Success, ""), json)
                    }
                    ResultAPI.Code.RefundUser.value -> {
                        closeHandler.onShowHiveDialogWithData(ResultAPI(0, ResultAPI.Code.RefundUser, ""), json)
                    }
                    -12000 -> {
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"), json)
                    }
                    1801 -> {
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-16, ResultAPI.Code.AuthInvalidUser, ""), json)
                    }
                    else -> {
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-99, ResultAPI.Code.SocialResponseFailDismissDialog, ""), json)
                    }
                }

            } ?: run {
                // closeParam is null only when no handler filled it, as with the close button, the
                // back key on the first page, the close scheme or a load error. That case is
                // reported as a user cancel, with no data.
                closeHandler?.onShowHiveDialogWithData(ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), null)
            }
        }
    }

    /**
     * Always returns true, so the caller treats the back key as consumed. The WebView goes one
     * step back in its history when it can; on the first page the dialog is dismissed.
     */
    fun onBackPressed(): Boolean {
        if (webView.canGoBackOrForward(-1)) {
            webView.goBackOrForward(-1)
        } else {
            this.dismiss()
        }

        return true
    }

    /**
     * Null or blank messages are dropped. The toast runs on the UI thread because scheme and
     * provider callbacks can arrive on other threads.
     */
    private fun showToast(message: String?) {
        if (message?.isNotBlank() == true) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * Does nothing after dismissal has begun, so a late onPageFinished or internalShow cannot make
     * the window visible again.
     */
    private fun showWebView() {
        if (!isDismissing) {
            activity.window?.decorView?.visibility = View.VISIBLE
            socialRootView?.visibility = View.VISIBLE
        }
    }

    /**
     * Pads the bottom of the root by the height the keyboard covers, so focused inputs stay above
     * it.
     */
    private fun setupKeyboardLayoutAdjust() {
        socialRootView?.run {
            viewTreeObserver.addOnGlobalLayoutListener {
                val rect = Rect()
                this.getWindowVisibleDisplayFrame(rect)
                val height = this.rootView.height
                val heightDiff = height - rect.bottom
                // Differences of 15% of the root height or less count as system bars and reset the
                // padding to 0. For example, with a root height of 2000 and a visible bottom of
                // 1200, the difference of 800 is above 300, so the bottom padding becomes 800.
                if (heightDiff > height * 0.15) {
                    this.setPadding(0, 0, 0, heightDiff)
                } else {
                    this.setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    /**
     * Connects page events to the dialog: spinner visibility, when the window first appears, the
     * orientation lock for the chat page, and dismissal on load errors. Scheme URLs go to
     * SocialWebSchemeHandler, which is passed to the base client.
     */
    inner class SocialWebViewClient : HiveWebViewClient(SocialWebSchemeHandler()) {
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            val builder = Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
            return builder.build().toString()
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")
            spinner.visibility = View.GONE

            // With shouldShow false this is where the window first becomes visible. It happens on
            // every page finish, and showWebView ignores the call once dismissal has started.
            if (!shouldShow) {
                showWebView()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE
            // Chat pages are forced to portrait. Other pages restore the saved orientation only
            // when the current one is portrait, so a landscape setting the host chose later is
            // left as it is.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.requestedOrientation = originOrientation
                }
            }
        }

        /**
         * The error description is shown as a toast. Dialogs that have not been revealed yet
         * (shouldShow false) are then dismissed with a null closeParam, which the listener
         * receives as a user cancel.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, errDescription: String?, failingUrl: String? ) {
            LoggerImpl.d("SocialWebviewClient receivedErrorEvent error($errorCode):$errDescription")
            showToast("Error : $errDescription")
            if (!shouldShow) {
                dismiss()
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it: true means the dialog handled it,
     * false lets the WebView continue.
     */
    inner class SocialWebSchemeHandler : HiveSchemeHandler() {

        override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=" + schemeObj.url)
                val uri = Uri.parse(schemeObj.url)

                val scheme = uri.scheme
                // The raw (encoded) query is split first and each part decoded afterwards, so an
                // encoded & or = inside a value does not split it. For example, a=1&b=x%3Dy gives
                // {"a":"1","b":"x=y"}.
                val query = uri.encodedQuery

                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")

                LoggerImpl.dL("HIVE_URI", "Query=$query")

                val queryJson = JSONObject()
                query?.let {
                    if (it.isNotBlank()) {
                        // Parts without an = sign are skipped, and a key that appears twice keeps
                        // its last value because the later put replaces the earlier one.
                        val queryArray = it.split("&")
                        for (queryPairs in queryArray) {
                            val keyValue = queryPairs.split("=", limit = 2).toTypedArray()
                            if (keyValue.size == 2) {
                                queryJson.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]))
                            }
                        }
                    }
                }


                // A null scheme skips the when block and reaches the external ACTION_VIEW below.
                scheme?.let { s ->
                    when (s) {
                        "http", "https" -> {

                            val host = uri.host
                            val path = uri.path ?: ""

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            // Ordinary web links are loaded in the WebView unless
                            // handleLinkDownload sends them to an external app and returns true.
                            return handleLinkDownload(schemeObj.url, path, queryJson)
                        }
                        "about" -> {
                            // about: URLs, such as about:blank, are left to the WebView.
                            return false
                        }
                        "c2shub" -> {
                            val host = uri.host
                            val path = uri.path ?: ""

                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            // Each c2shub URL is matched by host and, for the social and guest
                            // hosts, by path too. Each match runs one handler and returns true.
                            if (host != null) {
                                when (host) {
                                    "social" -> {
                                        when (path) {
                                            "/request_user_token" -> {
                                                handleSocialRequestUserTokenScheme(queryJson)
                                                return true
                                            }
                                            "/request_user_profile" -> {
                                                handleSocialRequestUserProfileScheme(queryJson)
                                                return true
                                            }
                                            "/is_authorized" -> {
                                                handleSocialIsAuthorizedScheme(queryJson)
                                                return true
                                            }
                                            "/request_friends" -> {
                                                handleSocialRequestFriendsScheme(queryJson)
                                                return true
                                            }
                                            "/logout" -> {
                                                handleSocialLogoutScheme(queryJson)
                                                return true
                                            }
                                        }
                                    }
                                    "logout" -> {
                                        handleLogoutScheme(queryJson)
                                        return true
                                    }
                                    "sendsms" -> {
                                        handleSendSMSScheme(queryJson)
                                        return true
                                    }
                                    "openbrowser" -> {
                                        handleOpenBrowserScheme(queryJson)
                                        return true
                                    }
                                    "launchapp" -> {
                                        handleLaunchAppScheme(queryJson)
                                        return true
                                    }
                                    "login" -> {
                                        handleLoginScheme(queryJson)
                                        return true
                                    }
                                    "guest" -> {
                                        when (path) {
                                            "/bind" -> {
                                                handleGuestBindScheme(queryJson)
                                                return true
                                            }

                                            "/candidate_uid" -> {
                                                handleGuestAcquireUidScheme(queryJson)
                                                return true
                                            }
                                            "/request_login" -> {
                                                handleGuestRequestLoginScheme(queryJson)
                                                return true
                                            }
                                        }
                                    }
                                    "close" -> {
                                        handleCloseScheme(queryJson)
                                        return true
                                    }

                                    "callappsettings" -> {
                                        handleCallAppSetting()
                                        return true
                                    }
                                    "getpicture" -> {
                                        handleGetPictureScheme(queryJson)
                                        return true
                                    }
                                }
                            }

                            // c2shub URLs that match no host or path are still reported as
                            // handled, so the WebView never tries to load them.
                            return true
                        }
                    }
                }


                // Every other scheme, for example market: or a third-party app scheme, is handed
                // to the system. If no app can open it, a toast appears and the WebView still does
                // not load it.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }

                return true
            } catch (e: Exception) {
                // An exception thrown while parsing or handling is swallowed, and the WebView
                // loads the URL itself.
                return false
            }
        }
    }

    /**
     * Collects a sign-in token from the requested provider and returns it through
     * window['native'].putSocialUserToken. The result is JSON inlined into a javascript: URL that
     * loadUrl runs.
     */
    private fun handleSocialRequestUserTokenScheme(socialParams: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserTokenScheme [$socialParams]")
        LoggerImpl.dR("handleSocialRequestUserTokenScheme")

        // A missing service key gives a value that is not in the list, so it takes the -101 error
        // path.
        val service = socialParams.optString("service")

        val serviceList = listOf(
            "googleplus",
            "huawei",
            "xiaomi",
            "qq",
            "oppo",
            "vivo",
            "facebook",
            "googlepgs"
        )

        // Supported social service types
        if (service !in serviceList) {
            // The -101 error names the service and the request type, so the page can tell which
            // request failed.
            val errorData = JSONObject()
            try {
                errorData.put("service", service)
                errorData.put("type", "social/request_user_token")
                errorData.put("error_code", -101)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialUserToken(eval($errorData))")
            return
        }

        // getSocialV4ProviderType maps every name in the list. If
        // SocialV4ProviderAdapter.getInstance yields null, the ?. calls skip the provider and no
        // reply is sent.
        when (service) {
            "googleplus", "huawei", "qq", "facebook" -> {
                val providerType = getSocialV4ProviderType(service)
                val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
                provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val result = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                        loadUrl(result)
                    }
                })

            }
            "xiaomi", "oppo", "vivo" -> {
                val providerType = getSocialV4ProviderType(service)
                val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
                provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        // Only on success (error_code present and 0) are the device id, app id and
                        // app version added to the provider's JSON. A failed put is logged, and
                        // the reply still goes out without that field.
                        if (jsonObject.has("error_code") && jsonObject.optInt("error_code") == 0) {
                                try {
                                    val socialGuestLegacyDid = HiveLifecycle.getDid() ?: ""
                                    jsonObject.put("did", socialGuestLegacyDid)
                                    jsonObject.put("appid", Configuration.appId)
                                    jsonObject.put("peppermint_version", Android.appVersion)
                                } catch (e: java.lang.Exception) {
                                    LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                                }
                        }
                        val result = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                        loadUrl(result)
                    }
                })
            }
            "googlepgs" -> {
                // This provider is only asked when the Play services check succeeds. Otherwise the
                // page gets the same -101 error as for an unsupported service.
                val isGPlayExist = Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices)
                if (!isGPlayExist) {
                    val errorData = JSONObject()
                    try {
                        errorData.put("service", service)
                        errorData.put("type", "social/request_user_token")
                        errorData.put("error_code", -101)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    loadUrl("javascript:window['native'].putSocialUserToken(eval($errorData))")
                    return
                }

                val providerType = getSocialV4ProviderType(service)
                val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
                provider?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(jsonObject: JSONObject) {
                        val result = "javascript:window['native'].putSocialUserToken(eval($jsonObject))"
                        loadUrl(result)
                    }
                })
            }
        }
    }

    /**
     * Returns profile data through putSocialUserData. Only two service names go to a provider, and
     * the first of them also requires the Play services check to pass.
     */
    private fun handleSocialRequestUserProfileScheme(socialParams: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserProfileScheme [$socialParams]")
        LoggerImpl.dR("handleSocialRequestUserProfileScheme")

        val service = socialParams.optString("service")

        // isProceed starts as false and is then assigned straight from the check, so only the
        // check decides the outcome.
        if (service == "googleplus") {
            var isProceed = false
            isProceed = Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices)
            if (!isProceed) {
                val errorData = JSONObject()
                try {
                    errorData.put("service", service)
                    errorData.put("type", "social/request_user_profile")
                    errorData.put("error_code", -101)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                loadUrl("javascript:window['native'].putSocialUserData(eval($errorData))")
                return
            }

            val providerType = getSocialV4ProviderType(service)
            val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
            provider?.handleSocialRequestUserProfileScheme(object :
                SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    val result = "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                    loadUrl(result)
                }
            })

        } else if (service == "facebook") {
            val providerType = getSocialV4ProviderType(service)
            val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
            provider?.handleSocialRequestUserProfileScheme(object :
                SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    val result = "javascript:window['native'].putSocialUserData(eval($jsonObject))"
                    loadUrl(result)
                }
            })
        } else {
            // Every other service name, missing included, gets the -101 reply for type
            // social/request_user_profile.
            val errorData = JSONObject()
            try {
                errorData.put("service", service)
                errorData.put("type", "social/request_user_profile")
                errorData.put("error_code", -101)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialUserData(eval($errorData))")
        }
    }

    /**
     * Reports through socialIsAuthorizedResult whether one of the two accepted services is signed
     * in. Every other name gets a -101 reply.
     */
    private fun handleSocialIsAuthorizedScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [$socialParams]")

        val service = socialParams.optString("service")

        if (service == "facebook" || service == "googleplus") {
            val providerType = getSocialV4ProviderType(service)
            val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
            provider?.handleSocialIsAuthorizedScheme(object :
                SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    val result = "javascript:window['native'].socialIsAuthorizedResult(eval($jsonObject))"
                    loadUrl(result)
                }
            })
        } else {
            val errorData = JSONObject()
            try {
                errorData.put("service", service)
                errorData.put("type", "social/is_authorized")
                errorData.put("error_code", -101)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($errorData))")
        }
    }

    /**
     * Fetches the friend list from one of the two accepted services through putSocialFriendList.
     * Every other name gets a -101 reply.
     */
    private fun handleSocialRequestFriendsScheme(socialParams: JSONObject) {
        LoggerImpl.dL("handleSocialRequestFriendsScheme [$socialParams]")
        LoggerImpl.dR("handleSocialRequestFriendsScheme")
        val service = socialParams.optString("service")

        if (service == "facebook" || service == "googleplus") {
            val providerType = getSocialV4ProviderType(service)
            val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
            provider?.handleSocialRequestFriendsScheme(object :
                SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    val result = "javascript:window['native'].putSocialFriendList(eval($jsonObject))"
                    loadUrl(result)
                }
            })
        } else {
            val errorData = JSONObject()
            try {
                errorData.put("service", service)
                errorData.put("type", "social/request_friends")
                errorData.put("error_code", -101)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].putSocialFriendList(eval($errorData))")
        }
    }

    /**
     * Signs out of one of the four listed services and reports the result through
     * socialLogoutResultCallback. Any other name gets -101, and the dialog stays open.
     */
    private fun handleSocialLogoutScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [$socialParams]")

        val service = socialParams.optString("service")

        if (service == "googleplus" || service == "huawei" || service == "qq" || service == "facebook") {
            val providerType = getSocialV4ProviderType(service)
            val provider = providerType?.let { SocialV4ProviderAdapter.getInstance(it) }
            provider?.handleSocialLogoutScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                override fun onResult(jsonObject: JSONObject) {
                    val result = "javascript:window['native'].socialLogoutResultCallback(eval($jsonObject))"
                    loadUrl(result)
                }
            })
        } else {
            val errorData = JSONObject()
            try {
                errorData.put("service", service)
                errorData.put("type", "social/logout")
                errorData.put("error_code", -101)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($errorData))")
        }
    }

    /**
     * Unlike the social logout, this one ends the dialog: the query JSON becomes the result,
     * processLogoutData runs, and dismiss() passes the result to the listener.
     */
    private fun handleLogoutScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [$socialParams]")
        closeParam = socialParams
        SocialHiveImpl.processLogoutData()
        dismiss()
    }

    /**
     * Opens the SMS app with the body parameter filled in. The sms: URI has no recipient, so the
     * user picks one; the dialog stays open.
     */
    private fun handleSendSMSScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$socialParams")
        val message = socialParams.optString("body")
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("sms:")
            intent.putExtra("sms_body", message)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Application does not exist.")
        }
    }

    /**
     * The URL opens outside the dialog through ACTION_VIEW. If no app can open it, a toast
     * appears.
     */
    private fun handleOpenBrowserScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$socialParams")
        val url = socialParams.optString("url", null)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    private fun handleLaunchAppScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$socialParams")
        socialParams.optString("appid", null)?.let { id ->
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("$id://")
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                socialParams.optString("downloadurl", null)?.let { url ->
                    try {
                        val downloadIntent = Intent(Intent.ACTION_VIEW)
                        downloadIntent.data = Uri.parse(url)
                        activity.startActivity(downloadIntent)
                    } catch (e: ActivityNotFoundException) {
                        showToast("Application does not exist.")
                    }
                }
            }
        }
    }


    /**
     * Ends a sign-in. The query JSON becomes closeParam, an optional server toast is shown, and
     * LoginSchemeHandler finishes the session on the main thread. It is that handler's job to
     * dismiss the dialog when it is done.
     */
    private fun handleLoginScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleLoginScheme [$socialParams]")
        closeParam = socialParams
        checkServerToast(socialParams)
        enableWebContentsDebuggingIfDebuggable()
        // An error_code missing from the query is read as "0", which LoginSchemeHandler gets as
        // the code string.
        val code = socialParams.optString("error_code", "0")
        val uid = socialParams.optString("uid")
        val sessionKey = socialParams.optString("sessionkey")
        val peppermint = socialParams.optString("peppermint")
        val authorizationCode = socialParams.optString("authorization_code")
        // closeParam is the same object as socialParams, so this removes the authorization code
        // from what the listener will receive. The code was read into a local just before, and
        // that local is what the handler gets.
        closeParam?.remove(SocialKeys.AUTHORIZATION_CODE)
        // Keeps the window from showing again while the coroutine runs, and stops later page loads
        // from revealing it.
        isDismissing = true
        // The scope is created per call and never cancelled here, so the task runs until it
        // finishes, even if the dialog is gone.
        CoroutineScope(Dispatchers.Main).launch{
            loginSchemeCoroutine(authorizationCode, this@SocialDialog, uid,sessionKey,peppermint,code, socialParams)
        }
    }

    /**
     * The flag is put into the same object closeParam points at, so the listener's JSON includes
     * needGuestLogin = true.
     */
    private fun handleGuestRequestLoginScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleGuestRequestLoginScheme [$socialParams]")
        closeParam = socialParams
        socialParams.put("needGuestLogin", true)
        dismiss()
    }

    /**
     * With redirect_uri, the server path it names is loaded in the same dialog, and the query
     * stays in closeParam for a later dismiss. Without it, cookies are flushed to storage and the
     * dialog is dismissed with the query as the result.
     */
    private fun handleGuestAcquireUidScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleGuestAcquireUidScheme [$socialParams]")
        closeParam = socialParams
        enableWebContentsDebuggingIfDebuggable()
        val redirectUri = socialParams.optString("redirect_uri", null)

        if (redirectUri != null) {
            val url = "${UrlManager.SocialWeb.getServer()}/$redirectUri"
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            loadUrl(url)
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * A bind needs uid, did and sessionkey together. If any one is missing, the dialog is
     * dismissed with the query as closeParam and no bind task runs.
     */
    private fun handleGuestBindScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme [$socialParams]")
        closeParam = socialParams
        enableWebContentsDebuggingIfDebuggable()
        val errorCode = socialParams.optString("error_code", "0")
        isDismissing = true

        if (socialParams.has("uid") && socialParams.has("did") && socialParams.has("sessionkey")) {
            val uid = socialParams.optString("uid")
            val did = socialParams.optString("did")
            val sessionKey = socialParams.optString("sessionkey")
            val peppermint = socialParams.optString("peppermint")
            val authorizationCode = socialParams.optString("authorization_code")
            // As in handleLoginScheme, the authorization code is taken out of the listener's
            // payload after being read into a local for the bind task.
            closeParam?.remove(SocialKeys.AUTHORIZATION_CODE)
            CoroutineScope(Dispatchers.Main).launch{
                guestBindSchemeCoroutine(authorizationCode,this@SocialDialog,uid,sessionKey,peppermint,did,errorCode)
            }
        } else {
            dismiss()
        }
    }

    /** Runs LoginSchemeHandler with the uid and session key of the login scheme. */
    private suspend fun loginSchemeCoroutine(authorizationCode: String, dialog: SocialDialog, uid: String, sessionKey: String,
                                             peppermint: String?, errorCode: String, params: JSONObject) =
        LoginSchemeHandler(authorizationCode, dialog, Ref.ObjectRef<String>().apply { element = uid },
            Ref.ObjectRef<String>().apply { element = sessionKey }, peppermint, errorCode, params).handle()

    /** Runs SocialDialogGuestBindTask with the uid and session key of the guest bind scheme. */
    private suspend fun guestBindSchemeCoroutine(authorizationCode: String, dialog: SocialDialog, uid: String, sessionKey: String,
                                                 peppermint: String, did: String, errorCode: String) =
        SocialDialogGuestBindTask(authorizationCode, dialog, Ref.ObjectRef<String>().apply { element = uid },
            Ref.ObjectRef<String>().apply { element = sessionKey }, peppermint, did, errorCode).invokeSuspend()

    /**
     * Dismisses with whatever closeParam holds. It is usually null, which the listener gets as a
     * user cancel.
     */
    private fun handleCloseScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleCloseScheme params=$socialParams")
        dismiss()
    }

    /**
     * Opens this app's details screen in the system settings, or the general settings when the
     * package URI string is blank. NEW_TASK puts the settings screen in its own task, and a failed
     * start is only printed.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:${activity.packageName}")
        val newIntent = if (uri.toString().isBlank()) {
            Intent(Settings.ACTION_SETTINGS)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivityCatching(newIntent) { e ->
            e.printStackTrace()
        }
    }

    /**
     * Defaults apply when parameters are missing: gallery, a longest side of 500, JPEG, quality
     * 100. Types other than camera and gallery do nothing.
     */
    private fun handleGetPictureScheme(socialParams: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [$socialParams]")
        val type = socialParams.optString("type","gallery")
        val maxLongSize = socialParams.optInt("maxLongSize",500)
        val outputType = socialParams.optString("outputFileType","JPEG")
        val quality = socialParams.optInt("quality",100)

        when (type) {
            "camera" -> {
                HivePicture.getPictureFromCamera(maxLongSize,outputType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        // The page is called only with a successful, non-blank result. Otherwise
                        // the failure is only logged, so the page gets no callback.
                        val isDataEmpty : Boolean = base64encodeString == null || base64encodeString.isBlank()
                        if(result.isSuccess() && !isDataEmpty){
                            // The base64 text goes inside single quotes in the JavaScript call.
                            // Base64 uses no quote characters, so the string literal stays intact.
                            loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: ${!isDataEmpty}")
                        }
                    }

                })
            }
            "gallery" -> {
                HivePicture.getPictureFromPhotoPicker(maxLongSize,outputType, quality, object : HivePicture.HivePictureResultListener{
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val isDataEmpty : Boolean = base64encodeString == null || base64encodeString.isBlank()
                        if(result.isSuccess() && !isDataEmpty){
                            loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                        } else {
                            LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: ${!isDataEmpty}")
                        }
                    }

                })

            }
        }
    }


    /**
     * Called from outside this class. It runs the real-name check of the added regional provider
     * and ends the dialog with a result or hands off to the result screen. Every path except that
     * hand-off ends in dismiss().
     */
    internal fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.dL("handleSocialRequestCheckRealNameScheme [$optionJsonData]")
        LoggerImpl.dR("handleSocialRequestCheckRealNameScheme")

        // A null provider skips the check and dismisses with a fixed 2003 auth error as the
        // result.
        val socialProviderChina = SocialV4ProviderAdapter.getAddedChinaProvider()

        if (socialProviderChina != null) {
            socialProviderChina.handleSocialRequestCheckRealName(optionJsonData, object : SocialV4ProviderAdapter.SocialSchemeListener{
                override fun onResult(jsonObject: JSONObject) {
                    // An empty result dismisses with whatever closeParam already holds, or a user
                    // cancel if it is null.
                    if (jsonObject.length() == 0) {
                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is empty")
                        dismiss()
                    } else {
                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is exist")
                        try {
                            // getInt throws if error_code is missing. The catch below then logs it
                            // and dismisses.
                            if (jsonObject.getInt("error_code") == 0) {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, success")
                                if (closeParam == null) {
                                    closeParam = JSONObject()
                                }
                                closeParam?.put("checkRealName", 1)
                                dismiss()
                            } else {
                                LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed")
                                // For this one service name, status codes 4 and 5 end the dialog
                                // with the code stored under vivoStatusCode instead of opening the
                                // result screen.
                                if (socialProviderChina.getServiceName() == "vivo") {
                                    val vivoStatusCode : Int = jsonObject.optInt("VivoRealNameStatus")
                                    // closeParam is created when null, so the status always
                                    // reaches the listener. A put on the existing closeParam keeps
                                    // the keys that are already there.
                                    if (vivoStatusCode == 4 || vivoStatusCode == 5) {
                                        LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed special case with vivo")
                                        if (closeParam == null) {
                                            closeParam = JSONObject()
                                        }
                                        closeParam?.put("vivoStatusCode", vivoStatusCode)
                                        dismiss()
                                        return
                                    }
                                }
                                // Every other failure goes to the result screen in HiveUiActivity.
                                // This dialog is not dismissed here; it goes to
                                // CheckRealNameResultLifecycle along with the original options.
                                HiveUiActivity.launch(activity, CheckRealNameResultLifecycle(this@SocialDialog, optionJsonData))
                            }
                        } catch (e: java.lang.Exception) {
                            // Any exception while reading the result, including a missing
                            // error_code, ends the dialog with the current closeParam.
                            LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: ${e.message}")
                            dismiss()
                        }
                    }
                }
            })
        } else {
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")
            val errorData = JSONObject()
            try {
                errorData.put("error_code", 2003)
                errorData.put("error_msg", "ChinaMarket Check RealName Failed.(socialPlugin error)")
                errorData.put("type", "auth")
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception(provider is null): ${e.message}")
            }
            // The error object becomes the result, so the listener gets it through the default
            // branch of dismiss() with code -99.
            closeParam = errorData
            dismiss()
        }
    }

    /**
     * Decides which http(s) links leave the WebView: download redirects that wrap another link,
     * store pages and .apk files. A true result means an external app took the link.
     */
    private fun handleLinkDownload(url: String, path: String, queries: JSONObject): Boolean {
        val isApplicationInstalled = checkApplicationInstalled("")
        if (url.indexOf("link/download?url=") != -1) {
            // Everything after the marker is taken as the target, still encoded, so any further
            // query parameters stay part of the link.
            val link = url.substring(url.indexOf("link/download?url=") + "link/download?url=".length)
            // Targets that contain one of the three listed patterns fall through and are not
            // opened from here.
            if (!link.contains("m.daldavel.com/r?c=") && !link.contains("m.withhive.com/link/s") && !link.contains("m.daldavel.com/b?")) {
                LoggerImpl.d("handleLinkDownload shouldOverrideUrlLoading downloadURL=$link")
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(link)
                    activity.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }

        // Store pages and anything containing .apk open outside the dialog. If no app handles
        // them, a toast appears and the WebView loads the URL itself.
        if (url.indexOf("play.google.com/store/apps") != -1 || url.indexOf(".apk") != -1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
            }
        }

        return false
    }


    /**
     * The token of the current account is set on the WebView before loading. The load is posted,
     * so it runs on the WebView's thread even when callers are on provider or worker threads.
     */
    internal fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        // Used by HiveWebView for the requests that follow.
        webView.oauthToken = HiveLifecycle.getAccount().oauthToken
        webView.post { webView.loadUrl(url) }
    }

     /**
      * Sends the page URL as a POST whose body is JSON account and settings data, built inside the
      * post on the WebView's thread. hiveOptionalData only matters for the login page.
      */
     internal fun loadUrlCI(url: String,hiveOptionalData: JSONObject? = null) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post {

            // The base entries go into every request: account vid and vid type, the default cookie
            // data, game language and the emulator flag.
            val customInfo = JSONObject()
            customInfo.put(HiveKeys.KEY_vid, HiveLifecycle.getAccount().vid)
            customInfo.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            customInfo.put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            customInfo.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            customInfo.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

            // For the chatbot type, the click action is always added. A non-empty param is parsed
            // as JSON, and an empty one is passed as the empty string. Other types add
            // additionalInfo only when it is not empty.
            additionalInfo?.let { param ->
                if (hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                    val chatbotInfo = JSONObject()
                    chatbotInfo.put(HiveKeys.KEY_action, "click_chatbot")
                    if (param.isEmpty()) {
                        chatbotInfo.put(HiveKeys.KEY_param, param)
                    } else {
                        chatbotInfo.put(HiveKeys.KEY_param, JSONObject(param))
                    }
                    customInfo.put(HiveKeys.KEY_chatbot, chatbotInfo.toString())
                } else if (param.isNotEmpty()) {
                    customInfo.put(HiveKeys.KEY_additionalInfo, param)
                }

            }

            // Matched with contains, so login URLs with extra path or query parts also get the
            // optional data.
            if (url.contains(UrlManager.SocialWeb.login)) {
                processHiveOptionalData(customInfo, hiveOptionalData);
            }
            if (url.contains(UrlManager.SocialWeb.login) ||  url.contains(UrlManager.SocialWeb.guestBind) ) {
                // A fresh verifier on every login or guest-bind load. Only its S256 challenge goes
                // to the server; the verifier stays in codeVerifier for the code exchange that
                // follows.
                codeVerifier = Crypto.generateCodeVerifier()
                codeVerifier?.let {
                    val codeChallenge = Crypto.generateCodeChallenge(it)
                    customInfo.put(HiveKeys.KEY_client_id, Configuration.primaryClientId)
                    customInfo.put(HiveKeys.KEY_code_challenge, codeChallenge)
                    customInfo.put(HiveKeys.KEY_code_challenge_method, "S256")
                }

            }
            // The pay entries are added only when the IAP module's selected market is the Lebi
            // market and that market can use the pay option.
            HiveModuleManager.getHiveModule(HiveIapV4::class.java.name)?.let { hiveIapModule ->
                // Only for the Hive Lebi market
                if (((hiveIapModule as? HiveIapV4)?.getSelectedMarket()) == IAPV4.IAPV4Type.HIVE_LEBI) {
                    (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.let { it ->
                        if (it.canUseWechatPay()) {
                            customInfo.put(HiveKeys.KEY_is_wechat, "Y")
                            customInfo.put(HiveKeys.KEY_wid, it.getWechatAppId())
                        }
                    }
                }
            }

            // Add event query parameters
            (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)?.let {
                it.appendEventQueryParameters(customInfo)
            }

            // The token is read again inside the post so the request uses the account as it is
            // when the post runs.
            val hiveBearer = HiveLifecycle.getAccount().oauthToken
            webView.oauthToken = hiveBearer
            // Posts the JSON as UTF-8 bytes; it reaches the server as the request body and not as
            // query parameters.
            webView.postUrlCI(url, customInfo.toString().toByteArray())
        }
    }

    /**
     * Callable from any thread: the load and the optional reveal always run on the main looper.
     */
    fun show(hiveOptionalData: JSONObject? = null) {
        Handler(Looper.getMainLooper()).post {
            internalShow(hiveOptionalData)
        }
    }

    /**
     * When shouldShow is false, the window stays hidden here and onPageFinished reveals it once
     * the page has loaded.
     */
    private fun internalShow(hiveOptionalData: JSONObject? = null) {
        loadUrlCI(url, hiveOptionalData)
        if (shouldShow) {
            showWebView()
        }
    }

    /**
     * Copies the caller's login options into the request. showGuestLogin is stored in
     * SocialHiveImpl, and peppermint goes into the nested cookies object. is_show_guest is then
     * always added from the stored setting, so an earlier choice still applies when this call has
     * no options.
     */
    private fun processHiveOptionalData(customInfo: JSONObject, hiveOptionalData: JSONObject?) {
        LoggerImpl.i("processHiveOptionalData")

        hiveOptionalData?.let { parsedHiveOptional ->

            if(parsedHiveOptional.has("showGuestLogin")) {
                LoggerImpl.i("processHiveOptionalData, find showGuestLogin key")
                val showGuestLoginButton = parsedHiveOptional.optBoolean("showGuestLogin")
                SocialHiveImpl.setGuestLoginButton(showGuestLoginButton)
            }

            if (parsedHiveOptional.has("peppermint")) {
                LoggerImpl.i("processHiveOptionalData, find peppermint key")
                try {
                    val peppermint = parsedHiveOptional.optString("peppermint")
                    // getJSONObject throws if the cookies entry is missing or not an object. The
                    // exception is logged and the other entries are still sent.
                    customInfo.getJSONObject("cookies").put("peppermint", peppermint)
                } catch (e : Exception) {
                    LoggerImpl.w("processHiveOptionalData, about needStoredUserIdLogin exception : $e")
                }
            }
        }

        // Tell the page whether the guest login button is shown
        try {
            customInfo.put("is_show_guest", SocialHiveImpl.getGuestLoginButton())
        } catch (e : Exception) {
            LoggerImpl.w("processHiveOptionalData, about is_show_guest exception : $e")
        }

    }

    /**
     * Maps a service name from the page to a provider type; unknown names give null, and callers
     * then skip the provider.
     */
    private fun getSocialV4ProviderType(serviceName: String): SocialV4.ProviderType? =
        when (serviceName) {
            "googleplus" -> SocialV4.ProviderType.GOOGLE
            "googlepgs" -> SocialV4.ProviderType.GOOGLE_PLAY_GAMES
            "huawei" -> SocialV4.ProviderType.HUAWEI
            "xiaomi" -> SocialV4.ProviderType.XIAOMI
            "qq" -> SocialV4.ProviderType.QQ
            "oppo" -> SocialV4.ProviderType.OPPO
            "vivo" -> SocialV4.ProviderType.VIVO
            "facebook" -> SocialV4.ProviderType.FACEBOOK
            else -> null
        }

    private fun checkApplicationInstalled(packageName: String): Boolean {
        val pm = activity.packageManager
        val appIntent = pm.getLaunchIntentForPackage(packageName) ?: return false
        val list = pm.queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Shows the servertoast text from the scheme. A missing or blank value shows nothing.
     */
    private fun checkServerToast(param: JSONObject) {
        showToast(param.optString("servertoast", null))
    }

    /**
     * Turns on remote debugging of web content, for every WebView in the process, only when the
     * app is built debuggable.
     */
    private fun enableWebContentsDebuggingIfDebuggable() {
        if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }


    /**
     * Added through addContentView in the constructor so that rotations and window changes re-run
     * updateNativeTopBar.
     */
    inner class DummyView(context: Context) : View(context) {
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            updateNativeTopBar()
        }
    }

    /**
     * Sizes are given in design units and scaled by setTopBarSize: bar height 68, arrow 16 by 26
     * with a right margin of 20, label margin 10 and text 28.
     */
    private fun updateNativeTopBar() {
        topLayout.layoutParams.height = setTopBarSize(68, false)

        var layoutParams: RelativeLayout.LayoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = setTopBarSize(16, false)
        layoutParams.height = setTopBarSize(26, false)
        layoutParams.rightMargin = setTopBarSize(20, false)

        layoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        layoutParams.rightMargin = setTopBarSize(10, false)
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()

        topLayout.invalidate()
    }



    /**
     * Scales a design size by a rate picked from the display width in dp, with separate steps for
     * landscape and portrait. Text sizes come back as a rounded unit count; other sizes are
     * floored and converted from dp to pixels.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        val displaySize: Point
        var rate = 1f
        var value = size.toFloat()
        val metrics = activity.resources.displayMetrics
        // In multi-window mode the app window's size is used; otherwise the full physical display
        // size is used.
        if (appCompatActivity.isInMultiWindowMode) {
            displaySize = Android.getDisplaySize(appCompatActivity)
        } else {
            displaySize = Android.getRealDisplaySize(appCompatActivity)
        }
        val x = displaySize.x / metrics.density
        val y = displaySize.y / metrics.density
        // Landscape example: 1600 px at density 2.0 is 800 dp, so the rate is 1.25. A bar height
        // of 68 becomes 54.4, is floored to 54 dp and converted to 108 px.
        if (x > y) {
            rate = if (x >= 1024) 1f
            else if (x >= 768) 1.25f
            else if (x >= 736) 1.30434782608696f
            else if (x >= 640) 1.5f
            else if (x >= 568) 1.69014084507042f
            else 2f
        } else {
            // Portrait example: a width of 411 dp is below 414 and at least 360, so the rate is
            // 1.77777777777778 and 68 becomes 38.25, floored to 38 dp.
            rate = if (x >= 640) 1f
            else if (x >= 600) 1.06666666666667f
            else if (x >= 480) 1.33333333333333f
            else if (x >= 414) 1.5458937198068f
            else if (x >= 360) 1.77777777777778f
            else 2f
        }
        value /= rate
        if (isText) {
            return java.lang.Math.round(value)
        }
        // Flooring before conversion keeps the sizes in whole dp. The text path above only rounds,
        // for example 28 / 1.25 = 22.4 becomes 22.
        return java.lang.Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, java.lang.Math.floor(value.toDouble()).toFloat(), metrics))
    }


    /**
     * The hit area spans from the label's top-left to the arrow's bottom-right. Event coordinates
     * arrive relative to the label's left edge, either directly or after the shift in the arrow's
     * listener, so adding rect.left and rect.top maps them back into the parent's coordinates.
     */
    private fun onCloseButtonTouch(motionEvent: MotionEvent, delay: Long): Boolean {
        // Rebuilt on every event so it follows the current layout positions after a resize or
        // rotation.
        val rect = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                // The dialog closes only when the finger is lifted inside the area, and only after
                // the delay, so the reverse animation can play first.
                if (rect.contains(rect.left + motionEvent.x.toInt(), rect.top + motionEvent.y.toInt())) {
                    Handler(Looper.getMainLooper()).postDelayed( {
                        dismiss()
                    }, delay)
                }
            }
            // Dragging out of the area reverses the highlight and dragging back in restores it.
            // Events other than down, up and move return false and are not consumed.
            MotionEvent.ACTION_MOVE -> {
                if (rect.contains(rect.left + motionEvent.x.toInt(), rect.top + motionEvent.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * The bars become black at (0.8f * 255).toInt() = 204 alpha and the WebView background becomes
     * transparent, so the activity behind shows through the page's transparent areas. With isClear
     * false the layout's colors stay.
     */
    private fun setTransparentUI() {
        if (isClear) {
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            topLayout.setBackgroundColor(Color.BLACK)
            topLayout.background.alpha = (0.8f * 255).toInt()
            webView.setBackgroundColor(Color.TRANSPARENT)

            bottomLayout.setBackgroundColor(Color.BLACK)
            bottomLayout.background.alpha = (0.8f * 255).toInt()
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }

    }

}
