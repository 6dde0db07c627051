/*
 * Hosts a promotion page in a HiveWebView inside a FrameLayout whose subclasses build their layout
 * through onCreateView and supply the web view through onCreateWebView. Every constructor runs
 * onCreateView with the URL. showWebView creates and configures the web view and stores the URL,
 * and show() then performs a single load, as a POST when mPostdata is set. The client callbacks
 * drive the loading bars and record start and finish times. A load error or the posted timeout
 * replaces the page with a bundled error page whose JavaScript can call back through the "Android"
 * interface to reload. WebViewInfo parses the campaign JSON that configures a view.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.MainThread

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.webview.HiveSchemeHandler

import kotlin.jvm.JvmOverloads

import org.json.JSONException
import org.json.JSONObject

abstract class PromotionView : FrameLayout {


    /**
     * Optional loading indicators that subclasses may assign; every use below null-checks them, so
     * a layout can omit any of them.
     */
    protected var promotion_view_spinner: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null
    protected lateinit var mWebView: HiveWebView
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    var promotionWebChromeClient: WebChromeClient? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null
    internal lateinit var mRoot: PromotionView
    /**
     * finishTime and startTime hold System.nanoTime() readings from the page callbacks. finishTime
     * stays 0 until a page finishes, and updateTimeout only posts the timeout while it is 0.
     */
    internal var finishTime: Long = 0
    internal var startTime: Long = 0
    internal var lastUpdateTime: Long = 0


    /**
     * Delay in milliseconds handed to postDelayed; 0 or less means no timeout is posted.
     */
    internal var targetTimeout: Long = 0
    /**
     * Reused by reCreate as the target of saveState and the source of restoreState.
     */
    private var webBundle = Bundle()
    /**
     * Guard for show(): while true, show() does nothing, so the URL is loaded once until reload
     * clears it.
     */
    internal var isRequest = false
    private var useCutout = true
    protected var displayOrientation = ""
    /**
     * Bound to the main looper so that the timeout and JavaScript retry calls run on the UI
     * thread.
     */
    internal var myHandler: Handler = Handler(Looper.getMainLooper())

    internal var mUrl: String? = null
    var mPostdata: String? = null
    protected var buttonClickedListener: ButtonClickedListener? = null

    internal var isLoading = false

    public lateinit var schemeEventFunc: (scheme: Scheme) -> Boolean

    interface ButtonClickedListener {
        fun onClose()
        fun onForce(type: String, pid: Int)
    }

    val webView: HiveWebView
        get() = mWebView


    /**
     * Reads campaign fields with opt* calls, so a missing key leaves "" for strings and 0 for
     * numbers. Nested objects are built only when their key holds a JSON object.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {

        var url = ""

        var typeWebView = ""
        var contentKey = ""

        var style = ""
        var typeCamp = ""

        var displayOrientation = ""

        var pid = 0
        var landImageWidth = 0
        var landImageHeight = 0
        var portImageWidth = 0
        var portImageHeight = 0
        var state = 0

        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null

        var groupId: String? = null
        var isAdvGroup: Boolean? = null

        init {

            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")

            pid = jsonObj.optInt("pid")
            landImageWidth = jsonObj.optInt("land_image_width")
            landImageHeight = jsonObj.optInt("land_image_height")
            portImageWidth = jsonObj.optInt("port_image_width")
            portImageHeight = jsonObj.optInt("port_image_height")
            state = jsonObj.optInt("state")

            style = jsonObj.optString("style")

            val badgeObj = jsonObj.optJSONObject("badge")
            if (badgeObj != null) {
                badge = Badge(badgeObj)
            }

            val appearanceObj = jsonObj.optJSONObject("appearance")
            if (appearanceObj != null) {
                appearance = ViewAppearance(appearanceObj)
            }

            val bannerDetailObj = jsonObj.optJSONObject("banner_detail")
            if (bannerDetailObj != null) {
                bannerDetail = BannerDetail(bannerDetailObj)
            }

            val webBannerObj = jsonObj.optJSONObject("web_banner")
            if (webBannerObj != null) {
                webBanner = WebBanner(webBannerObj)
            }

            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")

            typeCamp = jsonObj.optString("type_camp")
            displayOrientation = jsonObj.optString("display_orientation")
        }

        /**
         * Pretty-prints the source JSON with an indent of 4, not the parsed fields.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }

        class ViewAppearance(private val jsonObj: JSONObject) {
            var type: String = ""
            var frameColor: String = "#ff9030"
            var navbarColor: String = "#ba9d81"
            var navbarButtonInactiveColor: String = "#f9f9f9"

            init {
                // getString("type") runs first and throws when the key is missing, so the three
                // colours then keep their initial defaults.
                try {
                    type = jsonObj.getString("type")
                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class Badge(private val jsonObj: JSONObject) {
            var typeBadge: String = ""
            var startDate = -1
            var expire = -1

            init {
                // The reads run in order, so a missing "type_badge" leaves startDate and expire at
                // -1, and a missing "startdate" leaves only expire at -1.
                try {
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")

                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class BannerDetail(private val jsonObj: JSONObject) {

            var rawdata: String? = null

            var bucketNumber = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null

            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null

            var eventPeriod: EventPeriod? = null

            init {
                // Captured before the try block, so rawdata is set even when parsing stops part
                // way.
                this.rawdata = jsonObj.toString()
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    imageUrl = jsonObj.optString("image")
                    interworkUrl = jsonObj.optString("interwork_url")

                    portImageUrl = jsonObj.optStringOrNull("port_image")
                    landImageUrl = jsonObj.optStringOrNull("land_image")

                    // getString throws JSONException when "link" is missing, which leaves typeLink
                    // and eventPeriod null.
                    bannerLink = jsonObj.getString("link")
                    typeLink = jsonObj.getString("type_link")

                    val eventPeriodObj = jsonObj.optJSONObject("event_period")
                    if (eventPeriodObj != null) {
                        eventPeriod = EventPeriod(eventPeriodObj)
                    }

                } catch (e: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: " + e.message)
                }
            }


            override fun toString(): String {
                return jsonObj.toString(4)
            }

            class EventPeriod constructor(jsonObj: JSONObject) {
                var visiable = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        // text, message and time are read only when visiable is exactly "y"; for
                        // any other value they stay null.
                        visiable = jsonObj.optString("visiable", "n")

                        if ("y" == visiable) {
                            // With a null fallback, a missing "text" gives null rather than an
                            // empty string.
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }

                    } catch (e: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: " + e.message)
                    }
                }


            }
        }

        class WebBanner constructor(private val jsonObj: JSONObject) {

            var use = 0

            init {

                // A missing "use" reads as 0.
                use = jsonObj.optInt("use")
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }


        }
    }

    internal var mActivity: Activity
    internal var mWebViewInfo: WebViewInfo

    /**
     * Posted by updateTimeout and cancelled by removeTimeout. When it runs, it logs the time
     * elapsed since startTime if that is below targetTimeout, and then shows the error page either
     * way.
     */
    internal var timeoutEvent: Runnable = Runnable {
        val recordTime = System.nanoTime() - startTime
        if (recordTime < targetTimeout) Logger.d(TAG, "TimeoutEvent in = $recordTime/ $targetTimeout")

        showErrorPage()
    }

    /**
     * Called from inside every constructor, before any subclass property initializers have run, so
     * implementations must not rely on subclass fields being set.
     */
    internal abstract fun onCreateView(url: String)

    internal abstract fun onCreateWebView(): HiveWebView

    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons()
    }

    // Applies background transparency, then hands the scheme to schemeEventFunc when it is set.
    private val schemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            webViewBackgroundTransparency(scheme)

            // Checking isInitialized avoids the exception a lateinit read throws before
            // schemeEventFunc is assigned.
            return if (isSchemeEventFuncInitialized()) {
                schemeEventFunc(scheme)
            } else {
                super.schemeEvent(view, scheme)
            }
        }
    }

    private var mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(schemeHandler) {

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            Logger.d(TAG, "onLoadResource : loaded url is $url")
        }

        // Cancels the pending timeout and hides both bars, then lets the history listener refresh
        // its navigation buttons for the new page.
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            finishTime = System.nanoTime()
            val recordTime = finishTime - startTime
            Logger.d(TAG, "onPageFinished : loaded url is $url recordTime : $recordTime")
            removeTimeout()
            if (null != promotion_view_spinner) promotion_view_spinner?.setVisibility(View.GONE)
            if (null != promotion_view_full_loadingbar) promotion_view_full_loadingbar?.setVisibility(
                View.GONE)
            if (null != mWebViewHistoryListener) {
                mWebViewHistoryListener!!.checkHistoryAndUpdateButtons()
            }
        }

        // Brings the bars in front of the web view before showing them, and resets startTime for
        // this load.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.d(TAG, "onPageStarted : loading url is $url")
            if (null != promotion_view_spinner) {
                promotion_view_spinner?.bringToFront()
                promotion_view_spinner?.setVisibility(VISIBLE)
            }
            if (null != promotion_view_full_loadingbar) {
                promotion_view_full_loadingbar?.bringToFront()
                promotion_view_full_loadingbar?.setVisibility(VISIBLE)
            }
            startTime = System.nanoTime()
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?,
        ) {
            Logger.w(TAG,
                "receivedErrorEvent : code($errorCode):$description\n fail url is $failingUrl")
            // Cancels the timeout first, so showErrorPage is not triggered a second time for the
            // same failure.
            removeTimeout()
            showErrorPage()
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            if (request.requestHeaders != null) Logger.d(TAG,
                "request.getRequestHeaders() : " + request.requestHeaders)
            Logger.d(TAG, "request.getUrl() : " + request.url)
            Logger.d(TAG, "request.getMethod() : " + request.method)
            Logger.d(TAG, "request : $request")
            // Passes only the URL string to the string overload, so both callback forms share one
            // decision.
            return shouldOverrideUrlLoading(view, request.url.toString())
        }
    }
    private var mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            Logger.d("LoadingProgress = $newProgress")
            // isLoading becomes true for any progress between 1 and 99 and false at 100. A report
            // of 0 leaves it unchanged.
            if (newProgress == 100) isLoading = false else if (newProgress > 0) isLoading = true
            if (null != promotion_view_spinner) {
                promotion_view_spinner?.setProgress(newProgress)
            }
            if (null != promotion_view_full_loadingbar) {
                promotion_view_full_loadingbar?.setProgress(newProgress)
            }
            if (null != promotion_customview_loading_progress) {
                promotion_customview_loading_progress?.setProgress(newProgress)
                // The custom-view bar hides once progress reaches 100 and reappears for any lower
                // value, for example when the next page starts.
                if (newProgress >= 100) {
                    promotion_customview_loading_progress?.setVisibility(INVISIBLE)
                } else {
                    promotion_customview_loading_progress?.setVisibility(VISIBLE)
                }
            }
            lastUpdateTime = System.nanoTime()
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser()")
            // Hands file picking to promotionWebChromeClient when one is set, so the host decides
            // how a file is chosen.
            return if (null != promotionWebChromeClient) {
                promotionWebChromeClient!!.onShowFileChooser(webView,
                    filePathCallback,
                    fileChooserParams)
            } else super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    private fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }


    /**
     * On API 28 and above, pads the root view by the cutout safe insets over a black background so
     * that content stays clear of the notch. rootWindowInsets is null while the view is detached,
     * and that failure is caught and logged.
     */
    private fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setBackgroundColor(Color.BLACK)
            try {
                val displayCutout = rootView.rootWindowInsets.displayCutout
                if (displayCutout != null) {
                    rootView.setPadding(
                        displayCutout.safeInsetLeft,
                        displayCutout.safeInsetTop,
                        displayCutout.safeInsetRight,
                        displayCutout.safeInsetBottom
                    )
                }
            } catch (e: Exception) {
                Logger.w("[PromotionView] setDisplayCutoutNever()\ne: " + e.message)
            }
        }
    }

    /**
     * Reapplies the cutout padding on every insets dispatch and returns the insets unchanged, so
     * child views still receive them.
     */
    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setOnApplyWindowInsetsListener { view: View, insets: WindowInsets ->
                setDisplayCutoutNever(
                    view)
                insets
            }
        }
    }

    /**
     * Always cancels a pending timeout first, so at most one is queued. A new one is posted only
     * when time is positive and no page has finished yet.
     */
    private fun updateTimeout(time: Long) {
        targetTimeout = time
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    /**
     * Only the exact string "true" for hive_transparent makes the web view background transparent;
     * any other value leaves the background as it is.
     */
    private fun webViewBackgroundTransparency(scheme: Scheme) {
        if (scheme.parameter["hive_transparent"] == "true") {
            mWebView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Walks back from the current entry and returns the negative step count to the nearest entry
     * that is neither the error page nor the current URL. For example, with history [A, B, error,
     * B] at index 3, the error page is skipped at -1 and B at -2, so the result is -3 for A. It
     * returns 0 when no entry qualifies or canGoBackOrForward rejects the step.
     */
    protected val backUrlIndex: Int
        get() {
            val history = mWebView.copyBackForwardList()
            val reqUrl = history.getItemAtIndex(history.currentIndex).url
            var cnt = 0
            for (i in history.currentIndex - 1 downTo 0) {
                cnt--
                val item = history.getItemAtIndex(i)
                val url = item.url
                if (!url.contains("hive_error_embed.html") && item.url != reqUrl) {
                    return if (!mWebView.canGoBackOrForward(cnt)) {
                        0
                    } else {
                        cnt
                    }
                }
            }
            return 0
        }

    /**
     * Mirrors backUrlIndex going forward and returns a positive step count, or 0. Error-page
     * entries and entries with the current URL are skipped.
     */
    protected val forwardUrlIndex: Int
        get() {
            val history = mWebView.copyBackForwardList()
            val reqUrl = history.getItemAtIndex(history.currentIndex).url
            var cnt = 0
            for (i in history.currentIndex + 1 until history.size) {
                ++cnt
                val item = history.getItemAtIndex(i)
                val url = item.url
                if (!url.contains("hive_error_embed.html") && item.url != reqUrl) {
                    return if (!mWebView.canGoBackOrForward(cnt)) {
                        0
                    } else {
                        cnt
                    }
                }
            }
            return 0
        }

    public fun isSchemeEventFuncInitialized(): Boolean {
        return this::schemeEventFunc.isInitialized
    }


    /**
     * Delegates to the two-argument constructor, so onCreateView has already run before useCutout
     * is stored. The flag is read later, in onAttachedToWindow.
     */
    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        this.useCutout = useCutout
    }

    constructor(activity: Activity, url: String, orientation: String) : super(activity) {
        mActivity = activity
        // Starts from an empty WebViewInfo, so its strings are "" and its numbers are 0.
        mWebViewInfo = WebViewInfo(JSONObject())
        this.displayOrientation = orientation
        onCreateView(url)
    }

    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = WebViewInfo(JSONObject())
        onCreateView(url)
    }

    /**
     * Takes the URL and display orientation from webViewInfo. showAlways is not read here.
     */
    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String): super(
        activity) {
        mActivity = activity

        mWebViewInfo = webViewInfo
        this.displayOrientation = webViewInfo.displayOrientation

        onCreateView(webViewInfo.url)
    }

    /**
     * Applies the cutout padding once now, because insets exist only after attach, and registers
     * the listener so that later inset changes reapply it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!useCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    /**
     * State is saved from the current mWebView and restored into whatever mWebView is after
     * onCreateView. If the restored history is empty, reload() loads the page again.
     */
    open fun reCreate() {
        webView.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        webView.restoreState(webBundle)
        if (webView.copyBackForwardList().size == 0) {
            reload()
        }
    }

    @MainThread
    protected fun reload() {
        // Views other than the three fullscreen and banner types always reload the stored URL from
        // scratch. Resetting isRequest and finishTime lets show() load again and lets a later
        // timeout be posted.
        if (mRoot !is PromotionCustomViewBanner &&
            mRoot !is PromotionCustomViewFullscreen && mRoot !is PromotionViewFullscreen
        ) {
            isRequest = false
            finishTime = 0
            show()
            return
        }
        // Goes back one entry, which is normally the page before the error page, and re-arms the
        // timeout with the current targetTimeout. finishTime is not reset here, so after a
        // finished page no timeout is posted.
        if (mWebView.canGoBack()) {
            mWebView.goBackOrForward(-1)
            isRequest = true
            updateTimeout(targetTimeout)
        } else {
            isRequest = false
            show()
        }
    }

    /**
     * A null listener is ignored, so this cannot clear a listener already set.
     */
    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        listener?.let { buttonClickedListener = it }
    }

    /**
     * @Description 실제 Url로 웹뷰를 띄워주는 메소드.
     */
    @MainThread
    open fun show() {
        // When mUrl is null nothing loads, yet isRequest still becomes true. The account OAuth
        // token is set on the web view before the request starts.
        if (!isRequest) {
            if (null != mUrl) {
                mWebView.oauthToken = HiveLifecycle.getAccount().oauthToken
                if (null != mPostdata) {
                    // The body is the UTF-8 bytes of mPostdata, sent with postUrl.
                    mWebView.postUrl(mUrl!!, mPostdata!!.toByteArray())
                } else {
                    mWebView.loadUrl(mUrl!!)
                }
            }
            isRequest = true
        }
    }

    /**
     * @Description 에러 발생시 에러 페이지를 Load하는 메소드.
     */
    @MainThread
    fun showErrorPage() {
        // Stops the current load and then opens the bundled error page with the game language as a
        // query. Its file name is what backUrlIndex and forwardUrlIndex skip.
        mWebView.stopLoading()
        val lang = Configuration.gameLanguage
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$lang")
    }

    /**
     * Init WebView
     *
     * show() 와 비슷하나 url 만을 받아 웹뷰 기본 설정 세팅 하는 점에서 차이 있음.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmOverloads
    open fun showWebView(url: String) {
        // mWebView must be assigned first, because the transparency check below writes to it.
        mWebView = onCreateWebView()
        // Checks hive_transparent on the initial URL itself; later pages are checked as schemes
        // arrive.
        webViewBackgroundTransparency(Scheme(Uri.parse(url)))
        mWebView.setWebViewClient(mWebViewClient)
        mWebView.setWebChromeClient(mWebChromeClient)

        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.defaultTextEncodingName = "UTF-8"
        mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        mWebView.settings.textZoom = 100

        // 웹뷰에서 호출하기 위함
        mWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post { reload() }
            }

            @JavascriptInterface
            fun retry(json: String) {
                Log.d("JS", "retry with params: $json")
                myHandler.post { reload() }
            }

        }, "Android")

        // Stores the URL without loading it; show() performs the load.
        mUrl = url
    }

    companion object {
        val TAG = PromotionView::class.java.simpleName
    }
}
