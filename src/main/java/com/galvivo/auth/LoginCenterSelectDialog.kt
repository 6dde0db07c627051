/*
 * Shows a full-screen dialog whose web view POSTs form data to a URL with the current account's
 * OAuth token, then reports the user's choice through a listener when the dialog closes. Each
 * constructor builds the dialog at once: it inflates the layout, sizes the native top bar to the
 * screen width, wires the close button's touch animations and starts the page load. The web view
 * client's scheme handler watches for either the caller's scheme and host or the c2s/logincenter
 * pair, stores the chosen value in select and dismisses the dialog. The dismiss listener then
 * hands select to onWebViewFinish; it is null unless a matching scheme arrived first.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.base.Android
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException

/**
 * The lint suppression covers createWebView, which turns JavaScript on for the hosted page.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class LoginCenterSelectDialog {
    private val activity : Activity
    /**
     * Assigned in both constructors before they return, so isShowing, show and dismiss can rely on
     * it.
     */
    private lateinit var webViewDialog : Dialog
    private var authLoginCenterSelectDialogListener : AuthLoginCenterSelectDialogListener? = null
    val isShowing : Boolean
    get() = webViewDialog.isShowing
    /**
     * The result passed to the listener; only LoginCenterSchemeHandler sets it, just before it
     * dismisses the dialog.
     */
    private var select: String? = null

    /**
     * Called from the dialog's dismiss listener, so it runs once for each dismissal with whatever
     * select holds at that moment.
     */
    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    /**
     * These views and animations are assigned in onCreateWebViewDialog, which both constructors
     * call.
     */
    private lateinit var topLayout: RelativeLayout
    private lateinit var closeButton: ImageView
    private lateinit var closeButtonText: TextView
    private lateinit var closeButtonAnimation: ColorAnimation
    private lateinit var closeButtonTextAnimation: ColorAnimation

    /**
     * Only the second constructor sets these; otherwise they stay null, and TextUtils.equals then
     * matches only an incoming scheme whose scheme and host are also null.
     */
    private var scheme: String? = null
    private var host: String? = null

    /**
     * The dialog is built and the POST load is started here, before show is ever called.
     */
    constructor(activity: Activity, url: String, postData: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    constructor(activity: Activity, url: String, postData: String, scheme: String, host: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        webViewDialog = onCreateWebViewDialog(url, postData)
    }

    // Create WebView
    private fun createWebView(webView : HiveWebView, strURL : String, postDataIn : String) : View {
        val postData = if (TextUtils.isEmpty(postDataIn)) "" else postDataIn
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = WebViewCallBack()
        webView.settings.javaScriptEnabled = true
        try {
            // The token is attached to the web view before postUrlCI is called.
            webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            // Kotlin's toByteArray encodes the body as UTF-8.
            val data = postData.toByteArray()
            webView.postUrlCI(strURL, data)
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(AuthDataInterface.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }
        return webView
    }

    /**
     * The hit area runs from the text's left and top edges to the arrow's right and bottom edges,
     * and event coordinates are read relative to the text view; the arrow's listener shifts x to
     * fit that frame.
     */
    private fun onCloseButtonTouch(event : MotionEvent, delayMs : Long) : Boolean {
        val viewLocation = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)
        when (event.action) {
            // Returning true on DOWN keeps the rest of the gesture coming to this listener.
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
                return true
            }
            // Dragging out of the area reverses the highlight, and dragging back in restores it.
            MotionEvent.ACTION_MOVE -> {
                if (viewLocation.contains(viewLocation.left + event.x.toInt(), viewLocation.top + event.y.toInt())) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (viewLocation.contains(viewLocation.left + event.x.toInt(), viewLocation.top + event.y.toInt())) {
                    // Closing waits delayMs, the same 150 ms as the press animation, so the
                    // highlight can play first.
                    Handler(Looper.getMainLooper()).postDelayed({
                        dismiss()
                    }, delayMs)
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
                return true
            }
        }
        // Other actions, such as CANCEL, are not consumed and leave the animations as they are.
        return false
    }

    // Handling Dialog
    private fun onCreateWebViewDialog(strURL: String, postData : String) : Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Runs on every dismissal, whether it comes from the close button, a scheme match or a
        // cancel.
        dialog.setOnDismissListener {
            if (authLoginCenterSelectDialogListener != null) authLoginCenterSelectDialogListener!!.onWebViewFinish(select)
        }
        dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))
        // Views are looked up by resource name, and the !! throws if the layout lacks one.
        topLayout = dialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))!!
        val webView = dialog.findViewById<HiveWebView>(Resource.getViewId(activity, "social_HiveWebview"))!!
        val spinner = dialog.findViewById<ProgressBar>(Resource.getViewId(activity, "social_HiveSpinner"))!!
        closeButton = dialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))!!
        closeButtonText = dialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))!!
        val buttonPressedAlpha = 0.46f
        val buttonPressedColor = 255
        val buttonReleasedAlpha = 0.46f
        val buttonReleasedColor = 0
        val animationTime = 150L
        // An alpha of 0.46 * 255 = 117.3 truncates to 117, so the pressed text background is white
        // at alpha 117 and the arrow tint is black at the same alpha.
        val bgColor = Color.argb((buttonPressedAlpha * 255).toInt(), buttonPressedColor, buttonPressedColor, buttonPressedColor)
        val iconColor = Color.argb((buttonReleasedAlpha * 255).toInt(), buttonReleasedColor, buttonReleasedColor, buttonReleasedColor)
        // Must follow the lookups above, because it reads the lateinit topLayout, closeButton and
        // closeButtonText.
        updateNativeTopBar()
        spinner.visibility = View.GONE
        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, bgColor, animationTime)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, iconColor, animationTime)
        closeButtonText.setOnTouchListener { _: View, event: MotionEvent -> onCloseButtonTouch(event, animationTime) }
        closeButton.setOnTouchListener { _: View, event: MotionEvent ->
            event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
            onCloseButtonTouch(event, animationTime)
        }
        createWebView(webView, strURL, postData)
        return dialog
    }

    /**
     * Divides a design size by a factor picked from the screen width in dp. For example, a
     * portrait width of 411 dp picks 1.7777778, so 68 gives 38.25, which floors to 38 dp and
     * becomes 99.75 px at density 2.625, rounded to 100. For text, 28 gives 15.75, which rounds to
     * 16 and is returned without pixel conversion.
     */
    private fun setTopBarSize(size : Int, isText : Boolean) : Int {
        val metrics = activity.resources.displayMetrics
        // In multi-window mode the window's display size is used, otherwise the full physical
        // display size.
        val realSize = if (activity.isInMultiWindowMode) Android.getDisplaySize(activity) else Android.getRealDisplaySize(activity)
        val screenWidthDp = (realSize.x / metrics.density)
        val screenHeightDp = (realSize.y / metrics.density)
        // A square screen counts as portrait.
        val isLandscape = screenWidthDp > screenHeightDp
        // The casts to Number let each branch mix Int and Float results before toFloat is applied.
        val multiNumber = when {
            isLandscape -> {
                when {
                    screenWidthDp >= 1024 -> 1
                    screenWidthDp >= 768 -> 1.25f
                    screenWidthDp >= 736 -> 1.3043479f
                    screenWidthDp >= 640 -> 1.5f
                    screenWidthDp >= 568 -> 1.6901408f
                    else -> 2
                } as Number
            }
            else -> {
                when {
                    screenWidthDp >= 640 -> 1
                    screenWidthDp >= 600 -> 1.0666667f
                    screenWidthDp >= 480 -> 1.3333334f
                    screenWidthDp >= 414 -> 1.5458937f
                    screenWidthDp >= 360 -> 1.7777778f
                    else -> 2
                } as Number
            }
        }
        val result = size / multiNumber.toFloat()
        return Math.round(when {
            (isText) -> result
            else -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.floor(result.toDouble()).toInt().toFloat(), metrics)
        })
    }

    private fun updateNativeTopBar() {
        // Bar height, arrow width, height and margin, and the text margin are converted to pixels;
        // the text size is not.
        topLayout.layoutParams.height = setTopBarSize(68, false)
        val closeButtonLayoutParams = closeButton.layoutParams as RelativeLayout.LayoutParams
        closeButtonLayoutParams.width = setTopBarSize(16, false)
        closeButtonLayoutParams.height = setTopBarSize(26, false)
        closeButtonLayoutParams.rightMargin = setTopBarSize(20, false)
        val closeBtnTextLayoutParams = closeButtonText.layoutParams as RelativeLayout.LayoutParams
        closeBtnTextLayoutParams.rightMargin = setTopBarSize(10, false)
        // TextView.setTextSize(float) takes scaled pixels (sp), so the text value skips the dp
        // conversion.
        closeButtonText.textSize = setTopBarSize(28, true).toFloat()
        topLayout.invalidate()
    }

    /**
     * Triggers the dismiss listener, and through it onWebViewFinish.
     */
    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    fun show() {
        LoggerImpl.i(AuthDataInterface.TAG, "[AuthLoginCenterSelectDialog] show")
        // Posting to the main looper lets show be called from any thread.
        Handler(Looper.getMainLooper()).post { webViewDialog.show() }
    }

    //**********************************************************************************************
    // SchemeHandler
    //**********************************************************************************************

    inner class LoginCenterSchemeHandler: HiveSchemeHandler() {
        /**
         * Set on the first match and never reset, so later matching schemes fall through to the
         * base handler instead of overwriting select.
         */
        var isProgressingScheme = false
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            LoggerImpl.dR(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent")

            try {
                // The caller's scheme and host are checked first, so they win over the
                // c2s/logincenter pair.
                if(TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme) &&
                    TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host) && !isProgressingScheme) {
                    isProgressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.url
                    webViewDialog.dismiss()
                    return true
                }
                if(TextUtils.equals("c2s", scheme.scheme) &&
                    TextUtils.equals("logincenter", scheme.host) && !isProgressingScheme) {
                    isProgressingScheme = true
                    this@LoginCenterSelectDialog.select = scheme.parameter["vid"]
                    webViewDialog.dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }

            // Schemes that don't match, or that come after a match, get the base handler's
            // behaviour.
            return super.schemeEvent(view, scheme)
        }
    }

    inner class WebViewCallBack: HiveWebViewClient(LoginCenterSchemeHandler()) {
        /**
         * Created lazily with the activity on the first page start; setCancelable(true) lets the
         * back key close it.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply {
                setMessage(getLoadingText())
                setCancelable(true)
            }
        }

        private fun getLoadingText(): String {
            // Falls back to "Loading..." when the resource string is missing.
            return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(AuthDataInterface.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)
            // Each onPageStarted shows the spinner dialog, and the next onPageFinished hides it if
            // it is still up.
            if (webProgressDialog.isShowing) webProgressDialog.dismiss()
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(AuthDataInterface.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
            webProgressDialog.show()
        }
    }
}
