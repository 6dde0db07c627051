/*
 * Hosts a full-frame web view that loads a news page by POSTing JSON data to a URL, and handles
 * back navigation, load errors and saved state around it. A subclass must build the layout and
 * assign webView in onCreateView. initialize then runs onCreateWebView, which sets up the clients
 * and settings, registers a retry bridge for the error page and sends the first request. Back
 * presses step through web history, but once the error page is shown or a step back is pending,
 * they go to the listener instead. The URL, post data and back-button flag are saved through
 * SavedState, and the web history through the Bundle overloads, which re-post when no history
 * survives.
 */
package com.galvivo.promotion.ui.news

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.webkit.WebBackForwardList
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.customview.view.AbsSavedState
import com.galvivo.core.Configuration
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.webview.HiveSchemeHandler
import kotlin.jvm.JvmField
import org.json.JSONObject

abstract class NewsV2View(val activity: Activity, private var url: String, private var basePostData: JSONObject?, var showBackButton: Boolean) : FrameLayout(activity) {
    companion object {
        /**
         * Bundle key under which the Bundle overload of onSaveInstanceState stores the SavedState
         * parcel, and from which the restore overload reads it back.
         */
        const val KEY_SAVE_PARCEL = "NewsV2View.SAVE_PARCEL_KEY"
    }

    enum class ViewType(val value: String) {
        FrameView("FrameView"),
        FullScreenView("FullScreenView")
    }

    /**
     * A null listener is ignored, so this method cannot clear a listener that is already set.
     */
    fun setOnButtonClickListener(listener: ButtonClickListener?) {
        if (null != listener) {
            buttonClickListener = listener
        }
    }

    lateinit var viewType: ViewType
    lateinit var webView: HiveWebView
    private var isShowingErrorPage: Boolean = false
    private var isGoBackInProgress: Boolean = false
    protected var buttonClickListener: ButtonClickListener? = null

    abstract fun onCreateView()

    /**
     * Order matters: onCreateWebView returns early unless onCreateView has already assigned
     * webView.
     */
    fun initialize() {
        onCreateView()
        onCreateWebView()
    }

    fun onBackPressed() {
        // While the error page is up or a step back is still pending, the press goes to the
        // listener as leaving the view. So a second press within 500 ms of a goBack leaves the
        // view instead of going back twice.
        if (isShowingErrorPage || isGoBackInProgress) {
            buttonClickListener?.onBack()

            // Orientation is unlocked only when the host activity is a NewsV2Activity.
            val act : NewsV2Activity? = if(activity is NewsV2Activity) { activity } else {null}
            act?.unlockOrientation()
            return
        }

        if (webView.canGoBack()) {
            isGoBackInProgress = true
            webView.goBack()
            // Ignore further back presses until the navigation has had time to settle
            webView.postDelayed({ isGoBackInProgress = false }, 500)
        } else {
            buttonClickListener?.onBack()

            val act : NewsV2Activity? = if(activity is NewsV2Activity) { activity } else {null}
            act?.unlockOrientation()
        }
    }

    private fun postWebView() {
        // The error flag is cleared first, so after a retry, back presses walk the web history
        // again.
        isShowingErrorPage = false

        if (url.isBlank()) {
            return
        }

        // Nothing is loaded when basePostData is null; the account's OAuth token is set on the
        // view before the POST.
        basePostData?.let {
            webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            webView.postUrl(url, it.toString().toByteArray())
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    open fun onCreateWebView() {
        if (!this::webView.isInitialized) {
            return
        }

        // Uses NewsV2Activity.schemeEventFunc once it has been set, and otherwise falls back to
        // the default scheme handling.
        val schemeHandler = object : HiveSchemeHandler() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                return when (NewsV2Activity.isSchemeEventFuncInitialized()) {
                    true -> {
                        NewsV2Activity.schemeEventFunc(scheme)
                    }
                    false -> {
                        super.schemeEvent(view, scheme)
                    }
                }
            }
        }

        webView.webViewClient = object : HiveWebViewClient(schemeHandler) {
            // Any load error swaps in the bundled error page, whatever the error code or failing
            // URL.
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorPage()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // No-cache mode, so each post fetches fresh content rather than a cached copy.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.textZoom = 100

        // Called from the error page to reload the content
        val jsInterface = object : Any() {
            @JavascriptInterface
            fun retry() {
                // JavaScript interface calls arrive on a background thread, so the reload is
                // posted to the main looper, where WebView calls must run.
                Handler(Looper.getMainLooper()).post {
                    postWebView()
                }
            }
        }
        // Exposed to page scripts as window.Android, so the error page can call Android.retry().
        webView.addJavascriptInterface(jsInterface, "Android")

        postWebView()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)

            // Missing values fall back to defaults: an absent URL becomes empty, so postWebView
            // sends nothing, and an absent back-button flag becomes true, while a saved "false"
            // restores as false.
            this.url = state.url ?: ""
            this.basePostData = state.basePostData?.let { JSONObject(it) }
            this.showBackButton = state.showBackButton?.toBoolean() ?: true
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        // If the superclass returns no state, null is returned and none of this view's fields are
        // saved.
        superState?.let {
            val savedState = SavedState(it)
            with(savedState) {
                url = this@NewsV2View.url
                basePostData = this@NewsV2View.basePostData?.toString()
                // Stored as a string such as "true", to fit the String fields of SavedState.
                showBackButton = this@NewsV2View.showBackButton.toString()
            }
            return savedState
        }

        return superState
    }

    fun showErrorPage() {
        webView.stopLoading()

        // The flag makes onBackPressed leave the view instead of navigating web history.
        isShowingErrorPage = true

        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${Configuration.gameLanguage}")
        // Drops earlier history entries, so going back cannot reach the failed content.
        webView.clearHistory()
    }

    fun onSaveInstanceState(outState: Bundle) {
        // Saves this view's own state under KEY_SAVE_PARCEL, then the web history into the same
        // Bundle.
        outState.putParcelable(KEY_SAVE_PARCEL, onSaveInstanceState())
        webView.saveState(outState)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The parcel is restored first, so url and basePostData are in place before the possible
        // re-post below.
        onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>(KEY_SAVE_PARCEL))

        val backForwardList: WebBackForwardList? = webView.restoreState(savedInstanceState)
        // With no restored history (a null or empty list), the page is requested again from
        // scratch.
        if (backForwardList == null || 0 == backForwardList.size) {
            postWebView()
        }
    }

    /**
     * Parcelable holder for the constructor arguments, each kept as a nullable string.
     */
    class SavedState : AbsSavedState {
        var url: String? = null
        var basePostData: String? = null
        var showBackButton: String? = null

        constructor(superState: Parcelable) : super(superState)
        /**
         * Fields are read in the same order that writeToParcel writes them: url, basePostData,
         * showBackButton.
         */
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            url = source.readString()
            basePostData = source.readString()
            showBackButton = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(url)
            dest.writeString(basePostData)
            dest.writeString(showBackButton)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> =
                    object : Parcelable.ClassLoaderCreator<SavedState> {
                        override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                            return SavedState(source, loader)
                        }

                        // Without a class loader, null is passed on to AbsSavedState.
                        override fun createFromParcel(source: Parcel): SavedState {
                            return SavedState(source, null)
                        }

                        override fun newArray(size: Int): Array<SavedState?> {
                            return arrayOfNulls(size)
                        }
                    }
        }
    }
    interface ButtonClickListener {
        fun onBack()
    }
}
