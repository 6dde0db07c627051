/*
 * Shows a full-screen translucent dialog that hosts a HiveWebView for in-app purchase pages and
 * reports a result string through listener when the dialog closes. The constructor picks the
 * layout from actionType: payment shows the bare WebView, while the store variant adds a toolbar
 * with back and close buttons. show() attaches the account's oauth token, loads local HTML, a POST
 * or a GET, and then shows the dialog on the UI thread. WebViewCallBack drives a progress dialog,
 * a 10-second fallback to local HTML for payments and the back button state. IapSchemeHandler
 * intercepts custom schemes, and a c2s result stores its URL in scheme and closes the dialog, so
 * the dismiss listener passes that URL on.
 */
package com.galvivo.iapv4

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.webview.HiveSchemeHandler
import com.galvivo.protocol.UrlManager

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

/**
 * 해당 객체는 iapv4 패키지 용도로만 사용됩니다.
 * @property activity Activity
 * @property actionType ACTION_TYPE
 * @property url String
 * @property postString String
 * @property listener (String?) -> Unit
 * @constructor
 */
internal class IapWebViewDialog(val activity: Activity,
                                val actionType: ACTION_TYPE,
                                val url: String,
                                val postString: String,
                                val listener: (String?) -> Unit) {
    /**
     * ACTION_PAYMENT gets no toolbar, starts non-cancelable and falls back to local HTML on load
     * errors or timeouts, while ACTION_LEBISTORE gets the back/close toolbar and is cancelable.
     */
    enum class ACTION_TYPE {
        ACTION_PAYMENT,
        ACTION_LEBISTORE
    }

    /**
     * Assigned in init for both enum constants, so show(), onBackPressed and the page callbacks
     * can read it without a null check.
     */
    internal lateinit var mWebView: HiveWebView
    /**
     * Both buttons are created only by createBaseView, so they stay null for ACTION_PAYMENT, which
     * is why onPageFinished null-checks mBackButton.
     */
    internal var mCloseButton: ImageView? = null
    internal var mBackButton: ImageView? = null
    /**
     * Inner class, so it reads mWebView and isCancelable; the theme gives a translucent
     * full-screen window with no title bar.
     */
    internal val iapDialog: IAPDialog    = IAPDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    /**
     * Main-looper handler that runs the page-load timeout check posted in onPageStarted.
     */
    internal val mHandler: Handler       = Handler(activity.mainLooper)
    /**
     * Falls back to "Loading..." when the resource lookup returns null.
     */
    internal val loadingText: String     = Resource.getString("hive_iapv4_dialog_loading") ?: "Loading..."
    internal var isCancelable: Boolean   = true
    /**
     * Written only by IapSchemeHandler on a c2s marketSelectResult URL and handed to listener on
     * dismiss, so it stays null for every other way of closing.
     */
    private var scheme: String? = null


    init {
        isCancelable = true

        when (actionType) {
            ACTION_TYPE.ACTION_PAYMENT -> {
                isCancelable = false
                mWebView     = createWebView()
                iapDialog.setContentView(mWebView)
            }
            ACTION_TYPE.ACTION_LEBISTORE -> {
                isCancelable = true
                mWebView     = createWebView()
                val backImg = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_media_rew)
                // The close icon is forced to black/white and made mostly opaque before use.
                val closeImg = BitmapFactory.decodeResource(activity.resources, android.R.drawable.ic_menu_close_clear_cancel).let { convertBlackNWhite(it) }
                iapDialog.setContentView(createBaseView(activity, mWebView, backImg, closeImg))
            }
            else -> iapDialog.dismiss()
        }

        // Every close path (close button, back press, result scheme, dismiss()) ends here, so the
        // listener fires once per dismissal with the current scheme value.
        iapDialog.setOnDismissListener { listener(scheme) }
    }

    /**
     * Applies the given opacity level to the specified bitmap.
     *
     * @param bitmap input image
     *
     * @param opacity,
     * value between 0 and 255 with 0 being completely transparent and 255 completely
     * opaque
     *
     * @return The opacity adjusted bitmap
     */
    private fun adjustOpacity(bitmap: Bitmap, opacity: Int): Bitmap {
        // Canvas can only draw into a mutable bitmap, so an immutable input is copied as ARGB_8888
        // first; a mutable input is changed in place.
        var bitmap = bitmap
        if (!bitmap.isMutable) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        }

        val canvas = Canvas(bitmap)
        // The shift builds a pure alpha colour, and DST_IN scales each pixel's alpha by it; for
        // example opacity 128 gives 0x80000000, roughly halving every pixel's alpha.
        canvas.drawColor(opacity and 0xFF shl 24, PorterDuff.Mode.DST_IN)

        return bitmap
    }

    /**
     * Thresholds each pixel's weighted luminance to pure white or black and raises its alpha by
     * 200, capped at 255.
     */
    private fun convertBlackNWhite(sourceImg: Bitmap): Bitmap {
        // A mutable source is rewritten in place; otherwise an ARGB_8888 copy is edited and
        // returned.
        val mutableBitmap = if (sourceImg.isMutable) sourceImg else sourceImg.copy(Bitmap.Config.ARGB_8888, true)

        val width = sourceImg.width
        val height = sourceImg.height

        for (x in 0 until width) {
            for (y in 0 until height) {
                val pixel = mutableBitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)

                // Weighted luminance, e.g. (200,200,200) gives about 200 and becomes white, while
                // (100,100,100) gives about 100 and becomes black; exactly 128 also becomes black.
                val gray = (0.2999 * red + 0.587 * green + 0.114 * blue).toInt()

                val newRed = if (gray > 128) 255 else 0
                val newGreen = if (gray > 128) 255 else 0
                val newBlue = if (gray > 128) 255 else 0
                // Alpha 0 becomes 200 and alpha 100 is capped to 255, so fully transparent pixels
                // turn into nearly opaque black.
                val newAlpha = if (alpha + 200 <= 255) alpha + 200 else 255

                mutableBitmap.setPixel(x, y, Color.argb(newAlpha,newRed, newGreen, newBlue))
            }
        }

        return mutableBitmap
    }

    /**
     * Builds a vertical column with a horizontal toolbar row on top and the WebView filling the
     * space below it.
     */
    private fun createBaseView(context: Context, webView: WebView, backImg: Bitmap, closeImg: Bitmap): View {
        val baseView = LinearLayout(context)
        baseView.layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
        baseView.orientation = android.widget.LinearLayout.VERTICAL
        baseView.gravity     = Gravity.TOP

        val linear = LinearLayout(context)
        linear.layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
        linear.orientation         = android.widget.LinearLayout.HORIZONTAL
        linear.gravity             = Gravity.CENTER

        mBackButton = ImageView(context)
        mBackButton?.let {
            it.layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            it.setImageBitmap(backImg)
            // Steps back through WebView history and does nothing on the first page;
            // onPageFinished also greys out and disables the button there.
            it.setTouchEffect { if (webView.canGoBack()) { webView.goBack()} }
        }

        mCloseButton = ImageView(context)
        mCloseButton?.let {
            it.layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            it.setImageBitmap(closeImg)
            // Dismissing fires the listener set in init.
            it.setTouchEffect { iapDialog.dismiss() }
        }


        linear.addView(mBackButton)
        linear.addView(mCloseButton)

        baseView.addView(linear)
        baseView.addView(webView)

        return baseView
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): HiveWebView {
         // Zoom controls, JavaScript and no-cache loading are configured here, and WebViewCallBack
         // supplies the progress, timeout and scheme handling.
         return HiveWebView(activity).apply {
            this.requestOptions.supportHiveTheme = false
            layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            )

            // A scale of 0 leaves the initial zoom to the WebView's default behaviour.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            setWebViewClient(WebViewCallBack())

            settings.builtInZoomControls = true
            settings.javaScriptEnabled   = true
            // LOAD_NO_CACHE makes every page load come from the network instead of the cache.
            settings.cacheMode           = WebSettings.LOAD_NO_CACHE
            /**
             * Alert 띄우기 위함
             */
            webChromeClient = object : WebChromeClient() {
                // Shows JavaScript alerts as a native non-cancelable dialog; result.confirm() runs
                // only when OK is pressed, so the page's alert call waits until then, and
                // returning true marks the alert as handled here.
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    AlertDialog.Builder(activity)
                            .setTitle("AlertDialog")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                            .setCancelable(false)
                            .create().apply {
                                show()
                            }
                    return true
                }
            }

        }
    }

    /**
     * Closing this way also triggers the listener through the dismiss listener.
     */
    fun dismiss() {
        iapDialog.dismiss()
    }

    /**
     * Iap Dialog를 보여줍니다.
     */
    fun show() {
        /**
         * WebView Loading
         */
        mWebView.oauthToken = HiveLifecycle.getAccount().oauthToken
        // Branches are checked in order: a blank url loads local HTML only for payments, otherwise
        // any non-blank postString causes a POST, and everything else becomes a GET of url.
        when {
            /**
             * Local HTML Loading
             */
            url.isBlank() && actionType == ACTION_TYPE.ACTION_PAYMENT -> {
                LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview local loadData")
                val htmlStr = IapWardCatalog.getShowPaymentLocalHTMLSource(activity)
                mWebView.loadData(htmlStr, "text/html;charset=UTF-8", "UTF-8")
            }
            postString.isNotBlank() -> {
                val postData = try {
                    postString.toByteArray()
                } catch (e: UnsupportedEncodingException) {
                    LoggerImpl.w("[HiveIAP] IAPWebViewDialog showWebView error: $e")
                    null
                }

                // Two log calls are used: the dL line includes the post body and the dR line omits
                // it.
                LoggerImpl.dL("[HiveIAP] IAPWebViewDialog webview postUrl: $url, postData: $postString")
                LoggerImpl.dR("[HiveIAP] IAPWebViewDialog webview postUrl: $url")
                mWebView.postUrlCI(url, postData)
            }
            else -> {
                LoggerImpl.d("[HiveIAP] IAPWebViewDialog webview loadUrl: $url")
                mWebView.loadUrlCI(url)
            }
        }

        // Page loading starts on the calling thread, and only showing the dialog is routed through
        // runOnUiThread, which runs at once when already on the UI thread.
        activity.runOnUiThread { iapDialog.show() }
    }

    internal inner class IAPDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

        /**
         * Back first walks WebView history; at the first page it dismisses only when isCancelable
         * and then hands the press to Dialog's default handling.
         */
        override fun onBackPressed() {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            } else {
                if (isCancelable) dismiss()
                super.onBackPressed()
            }
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            if (hasFocus) {
                // System UI is hidden again every time the window regains focus, for example after
                // the progress or alert dialogs close.
                Util.hideSystemUI(window)
            }
        }
    }

    internal inner class WebViewCallBack : HiveWebViewClient(schemeHandler = IapSchemeHandler()) {
        /**
         * A single ProgressDialog is created in init and reused across page loads: shown on page
         * start and dismissed on page finish.
         */
        val webProgressDialog: ProgressDialog
        /**
         * Set true at page start and false at page finish, so the delayed timeout check can tell
         * whether a load is still pending.
         */
        var webViewTimeoutFlag: Boolean = false

        /**
         * 주어진 이름의 클래스를 찾을 수 있는지 확인합니다.
         */
        private fun findClassForName(name: String): Boolean {
            try {
                Class.forName(name)
            } catch (e: Exception) {
                return false
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog WebViewCallBack onPageFinished url: $url")
            webViewTimeoutFlag = false
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }

            // With no history the back button is disabled and tinted dark grey; once history
            // exists it is re-enabled and the tint cleared.
            if (mWebView.canGoBack()) {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = true
                    mBackButton?.drawable?.clearColorFilter()
                }
            } else {
                if (mBackButton != null) {
                    mBackButton?.isEnabled = false
                    mBackButton?.drawable?.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onPageStarted url : $url")
            webViewTimeoutFlag = true
            // Each page start posts its own check and none are removed, so each check reads the
            // shared flag, which reflects whichever page started or finished last, not only the
            // page that posted it.
            mHandler.postDelayed({
                // 10초 후 로딩 페이지가 전환되지 않으면 local Html 을 호출
                if (webViewTimeoutFlag && actionType == ACTION_TYPE.ACTION_PAYMENT) {
                    val htmlStr = IapWardCatalog.getShowPaymentLocalHTMLSource(activity)
                    mWebView.loadData(htmlStr, "text/html;charset=UTF-8", "UTF-8")
                }
            }, 10000)

            webProgressDialog.setMessage(loadingText)
            webProgressDialog.setCancelable(true)
            // Only shown while the activity is not finishing and the dialog is not already
            // visible, so back-to-back page starts keep a single progress dialog.
            if(!activity.isFinishing && !webProgressDialog.isShowing){
                activity.runOnUiThread { webProgressDialog.show() }
            }
            super.onPageStarted(view, url, favicon)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * For payments any reported load error replaces the page with local HTML, while store
         * pages keep whatever the WebView shows.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w("[HiveIAP] IAPWebViewDialog receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if (actionType == ACTION_TYPE.ACTION_PAYMENT) {
                view.loadData(IapWardCatalog.getShowPaymentLocalHTMLSource(activity), "text/html;charset=UTF-8", "UTF-8")
            }
        }

        init {
            webProgressDialog = ProgressDialog(activity)
        }
    }

    private inner class IapSchemeHandler : HiveSchemeHandler() {
        /**
         * Returns true when the URL is consumed here and false when it is not handled here.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent url : $scheme")
            try {
                // The marketSelectResult URL becomes the listener's result, delivered through the
                // dismissal that follows.
                if ("c2s" == scheme.scheme && "marketSelectResult" == scheme.host) {
                    this@IapWebViewDialog.scheme = scheme.url
                    iapDialog.dismiss()
                    return true
                } else if ("gcp" == scheme.scheme && "purchaseRequest" == scheme.host) {
                    val marketModuleClassFQN = MarketLebi::class.java.name
                    val marketModule = HiveModuleManager.getHiveModule(marketModuleClassFQN)
                    if (marketModule is MarketLebi) {
                        marketModule.purchaseLebiOnWechat(activity, Uri.parse(scheme.url), object : MarketLebi.OnWXPayListener {
                            override fun onPurchaseCancel(json: JSONObject?) {
                                sendResults(json)
                            }

                            override fun onPurchaseFail(json: JSONObject?) {
                                sendResults(json)
                            }

                            override fun onPurchaseSuccess(json: JSONObject?) {
                                sendResults(json)
                            }

                            // getString throws for a missing appId, orderId or isSvc, skipping the
                            // post, while a missing errCode gives an empty value; e.g.
                            // {"appId":"w1","orderId":"o9","isSvc":"N"} gives
                            // "wid=w1&orderid=o9&isSvc=N&errCode=".
                            fun sendResults(json: JSONObject?) {
                                try {
                                    if (json == null) {
                                        throw JSONException("json data is null")
                                    }
                                    var postParams = "wid=" + json.getString("appId")
                                    postParams += "&orderid=" + json.getString("orderId")
                                    postParams += "&isSvc=" + json.getString("isSvc")
                                    postParams += "&errCode=" + json.optString("errCode")

                                    val callbackUrl = Uri.parse(UrlManager.LebiWeb.charge).let { "${it.scheme}://${it.host}/cn/cash/wechatpay/callBack.jsp" }
                                    try {
                                        view.postUrl(callbackUrl, postParams.toByteArray())
                                    } catch (e: UnsupportedEncodingException) {
                                        e.printStackTrace()
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            }
                        })
                    } else {
                        LoggerImpl.e("MarketLebi Library Missing.")
                    }
                    return true
                }
                val marketModuleClassFQN = MarketLebi::class.java.name
                val marketModule = HiveModuleManager.getHiveModule(marketModuleClassFQN)
                if (marketModule is MarketLebi) {
                    // Any URL that starts with a blacklist entry is consumed (returns true), so it
                    // is neither loaded nor passed to the interceptor below.
                    val blackList = marketModule.lebiBlackListUrl
                    if (blackList != null) {
                        val size = blackList.size
                        for (i in 0 until size) {
                            if (scheme.url.startsWith(blackList[i])) {
                                return true
                            }
                        }
                    }
                }
                // Any URL not claimed above gets the interceptor's verdict as the result when the
                // module is present.
                val alipayModule = HiveModuleManager.getHiveModule(MarketLebi::class.java.name)
                if (alipayModule is MarketLebi) {
                    return alipayModule.alipayInterceptorWithUrl(activity, view, scheme.url, true)
                }
            } catch (e: Exception) {
                // Any exception while handling the scheme is logged and falls through to the false
                // return.
                LoggerImpl.w("[HiveIAP] IAPWebViewDialog url scheme error: $e")
            }

            return false
        }


    }
}
