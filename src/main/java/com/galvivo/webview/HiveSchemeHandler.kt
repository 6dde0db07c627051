/*
 * Lets a WebView try the shared client-scheme actions first and passes everything else to a
 * subclass hook, marking the domain on a HiveWebView when the hook declines. handle() is final, so
 * subclasses change behaviour only through schemeEvent().
 */
package com.galvivo.webview

import android.net.Uri
import android.webkit.WebView
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.SchemeHandler

open class HiveSchemeHandler : SchemeHandler {

    final override fun handle(view: WebView, uri: Uri): Boolean {
        val scheme = Scheme(uri)
        val context = view.context
        if (CommonSchemeHandler(scheme, context).execute()) {
            Logger.d("[HiveSchemeHandler] common scheme handling")
            return true
        }

        val schemeEvent = Scheme(uri)
        Logger.d("[HiveSchemeHandler] schemeEvent : $schemeEvent")

        val isHandleScheme = schemeEvent(view, schemeEvent)
        // A URL that is not whitelisted makes blacklistDomain receive true, and a whitelisted one
        // makes it receive false.
        if (!isHandleScheme && view is HiveWebView) {
            val urlString = uri.toString()
            view.blacklistDomain(!HiveWebView.isWhitelistDomain(urlString))
        }
        return isHandleScheme
    }

    /**
     * If the scheme event is handled, return `true`.
     */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        return false
    }
}
