/*
 * Base for full-screen web views: a subclass inflates its layout and binds webView in
 * onCreateView, and initialize then configures and loads that web view. The history helpers read
 * webView without checking it, so they need a successful initialize first, while canGoBack and
 * goBack check that webView was bound and otherwise do nothing. The web view gets JavaScript on,
 * DOM storage off and no cache, plus a JavaScript object named Android whose retry calls reload
 * the page. The helpers compute back and forward step counts that skip over bundled error page
 * entries.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient

abstract class HiveView(val activity: Activity) : FrameLayout(activity) {

    private val TAG = HiveView::class.java.simpleName

    protected lateinit var mRoot: HiveView
    protected lateinit var webView: HiveWebView

    // Steps back past any error pages in the history
    protected fun getBackUrlIndex() : Int {
        // Starts at one step back and adds a step for each error page found while walking toward
        // older entries, stopping at the first other page; with currentIndex 5, entries 4 and 3
        // error pages and entry 2 a normal page, the result is -3.
        var backUrlIndex = -1
        val history = webView.copyBackForwardList()
        for (i in (history.currentIndex - 1) downTo 0) {
            val item = history.getItemAtIndex(i)
            val url = item.url
            if(url.contains("hive_error_embed.html")) {
                backUrlIndex--
            }
            else {
                break;
            }
        }

        // Returns 0, meaning stay, when that many steps back is not possible, for instance when
        // every earlier entry is an error page.
        if(webView.canGoBackOrForward(backUrlIndex)) {
            return backUrlIndex
        }

        return 0
    }

    // Steps forward past any error pages in the history
    protected fun getForwardUrlIndex() : Int {
        var forwardUrlIndex = 1
        val history = webView.copyBackForwardList() ?: return 0

        // When the current entry is the last one, this range is empty, forwardUrlIndex stays 1 and
        // the check below returns 0.
        for (i in (history.currentIndex + 1)..(history.size - 1)) {
            val item = history.getItemAtIndex(i)
            val url = item.url
            if(url.contains("hive_error_embed.html")) {
                forwardUrlIndex++
            }
            else {
                break;
            }
        }

        if(webView.canGoBackOrForward(forwardUrlIndex)) {
            return forwardUrlIndex
        }

        return 0
    }

    fun canGoBack(): Boolean = if (::webView.isInitialized) webView.canGoBack() else false

    fun goBack() {
        if (::webView.isInitialized) {
            webView.goBack()
        }
    }

    fun initialize(
            activity: Activity,
            url: String? = null,
            postData: String? = null,
            token: OauthToken? = null,
            webViewClient: HiveWebViewClient? = null,
            webChromeClient: WebChromeClient? = null
    ) {
        // onCreateView must assign webView; if it does not, nothing is configured or loaded and
        // only a log line is written.
        onCreateView(activity)

        if (::webView.isInitialized) {
            Logger.d(TAG, "onCreateWebView")
            // Configuration comes before loading so the first page already uses the given clients
            // and settings.
            onCreateWebView(webViewClient, webChromeClient)
            onLoadWebView(url, postData, token)
        }
        else {
            Logger.d(TAG, "Not onCreateWebView. ")
        }
    }

    abstract fun onCreateView(activity: Activity)

    @SuppressLint("SetJavaScriptEnabled")
    open fun onCreateWebView(webViewClient: HiveWebViewClient?, webChromeClient: WebChromeClient?) {
        webView.apply {
            webViewClient?.let { setWebViewClient(it) }
            webChromeClient?.let { setWebChromeClient(it)}
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.defaultTextEncodingName = Charsets.UTF_8.name()
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            addJavascriptInterface(object : Any() {

                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    // JavaScript interface methods are called off the main thread, so the reload
                    // is posted to the UI thread.
                    this@HiveView.activity.runOnUiThread {
                        this@apply.reload()
                    }
                }

                @JavascriptInterface
                fun retry(json: String) {
                    // The json argument is only logged; both overloads reload the current page the
                    // same way.
                    Log.d("JS", "retry with params: $json")
                    this@HiveView.activity.runOnUiThread {
                        this@apply.reload()
                    }
                }
            }, "Android")
        }
    }

    open fun onLoadWebView(url: String?, postData: String?, token: OauthToken?) {
        // Loads nothing when url is null or empty; the token is set on the web view before the
        // request starts.
        url?.let {
            if ( it.isNotEmpty() ) {
                webView.oauthToken = token
                // A non-empty postData is sent as a POST body of its UTF-8 bytes; otherwise the
                // page is fetched with a plain loadUrl.
                if(!postData.isNullOrEmpty()) {
                    webView.postUrl(url, postData.toByteArray())
                } else {
                    webView.loadUrl(url)
                }
            }
        }
    }
}
