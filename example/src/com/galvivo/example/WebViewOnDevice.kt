/*
 * Lets a page posted to count as loaded under Robolectric.
 */
package com.galvivo.example

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The device's web view, which loads a page posted to (postUrl) as it loads one asked for: Robolectric's keeps
 * no page for a post. Use with `@Config(shadows = [WebViewOnDevice::class])`.
 */
@Implements(WebView::class)
class WebViewOnDevice : ShadowWebView() {
    /**
     * postData is dropped; only the URL is recorded as loaded.
     */
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) = loadUrl(url)
}
