/*
 * Routes a web view's link loads and main-frame errors to a handler and an overridable hook.
 */
package com.galvivo.core.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient of the library's web views: every link goes to the schemeHandler first, and a page
 * that fails to load is reported through receivedErrorEvent (failed sub-resources are not).
 */
open class HiveWebViewClient(private val schemeHandler: SchemeHandler) : WebViewClient() {

    /**
     * Does nothing by default; subclasses override it to react to a page that failed.
     */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}

    /**
     * true means the handler took the link and the web view stays where it is; false lets the link
     * load.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        schemeHandler.handle(view, request.url)

    /**
     * Older Android versions call this string form; parsing the URL gives the handler the same Uri
     * type.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        schemeHandler.handle(view, Uri.parse(url))

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            receivedErrorEvent(view, error.errorCode, error.description?.toString(), request.url.toString())
        }
    }
}
