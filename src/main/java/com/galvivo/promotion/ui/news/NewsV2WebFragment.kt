/*
 * Shows the content page of a navigation menu inside a fragment's web view, loaded by POSTing JSON
 * data to the menu's link. onCreateView inflates the layout, configures the web view and its
 * clients, and registers a retry bridge for the error page. It then either restores saved web
 * history or posts the request, and postUrl tags the post data as contents before sending. Back
 * presses walk the web history and finish the host activity when none is left, and load errors
 * swap in a bundled error page.
 */
package com.galvivo.promotion.ui.news

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.promotion.R
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.webview.HiveSchemeHandler
import org.json.JSONObject

class NewsV2WebFragment : NewsV2Fragment {
    lateinit var webView: HiveWebView

    private var menu: Navigation.Menu? = null
    private var basePostData: JSONObject? = null

    /**
     * The no-argument constructor leaves menu and basePostData null, so postUrl and retry then
     * send nothing, and only restored web history can show content.
     */
    constructor()
    constructor(menu: Navigation.Menu, basePostData: JSONObject?) : this() {
        this.menu = menu
        this.basePostData = basePostData
    }

    private fun postUrl() {
        basePostData?.let {
            try {
                // Adds "promotion": {"view_type": "contents"} to the shared basePostData object
                // itself, replacing any earlier value under that key; a failure is only logged,
                // and the post still goes ahead.
                val viewType = JSONObject()
                viewType.put("view_type", "contents")
                it.put("promotion", viewType)
            } catch (e: Exception) {
                Logger.w("[NewsV2WebFragment] postUrl() \ne: ${e.message}")
            }
        }
        // A menu without a content link, or null post data, leaves the web view empty.
        val url = menu?.contents?.link ?: return
        basePostData?.let {
            webView.oauthToken = HiveLifecycle.getAccount().oauthToken
            webView.postUrl(url, it.toString().toByteArray())
        }
    }

    override fun onBackPressed() {
        // The isInitialized check covers a back press that arrives before onCreateView has run.
        if (this::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no history left, the whole host activity is finished, not just this fragment.
            activity?.finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.news_web_fragment, container, false) as ViewGroup
        webView = view.findViewById(R.id.webView)

        val schemeHandler = object : HiveSchemeHandler() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                // Every scheme is forwarded to NewsV2Activity.schemeEventFunc, with no fallback
                // handler.
                return NewsV2Activity.schemeEventFunc(scheme)
            }
        }

        webView.webViewClient = object : HiveWebViewClient(schemeHandler) {
            override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorPage(this@NewsV2WebFragment.webView)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
        }

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.textZoom = 100

        // Called from the error page to reload the content
        val jsInterface = object : Any() {
            @JavascriptInterface
            fun retry() {
                // Retry resends the same post data, which already carries the promotion tag once
                // postUrl has run; the load itself is posted to the main thread.
                val url = menu?.contents?.link ?: return
                val postData = basePostData ?: return
                Handler(Looper.getMainLooper()).post {
                    webView.postUrl(url, postData.toString().toByteArray())
                }
            }
        }
        webView.addJavascriptInterface(jsInterface, "Android")

        savedInstanceState?.let {
            webView.restoreState(it)
            if (0 == webView.copyBackForwardList().size) { // 히스토리가 없을 때 reload 판단
                postUrl()
            }
        } ?: postUrl()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // webView is only assigned in onCreateView, so saving before that point skips the web
        // history.
        if (this::webView.isInitialized) {
            webView.saveState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    fun showErrorPage(webView: WebView) {
        // History is not cleared here, so onBackPressed can still step back from the error page.
        webView.stopLoading()
        webView.loadUrl("file:///android_res/raw/hive_error_embed_v2.html?lang=${Configuration.gameLanguage}")
    }
}
