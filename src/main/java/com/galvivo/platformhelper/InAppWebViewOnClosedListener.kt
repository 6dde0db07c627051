/*
 * Adapts a PlatformHelper.InAppWebViewListener to the OnClosedListener callback, forwarding each
 * close as a new ResultAPI built with no arguments.
 */
package com.galvivo.platformhelper

import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.ui.common.model.OnClosedListener

/**
 * Tells the caller of showInAppWebView that the web view was closed.
 */
internal class InAppWebViewOnClosedListener(
    private val listener: PlatformHelper.InAppWebViewListener
) : OnClosedListener {
    override fun onClosed() {
        listener.onInAppWebView(ResultAPI())
    }
}
