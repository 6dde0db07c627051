/*
 * Lets web views hand links to app code before loading them.
 */
package com.galvivo.core.webview

import android.net.Uri
import android.webkit.WebView

/**
 * Gets each link a web view is about to open; returns true when it handled the link, so the web
 * view does not load it.
 */
interface SchemeHandler {
    fun handle(view: WebView, uri: Uri): Boolean
}
