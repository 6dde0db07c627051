/*
 * Declares the web-loading inputs each view model subclass must supply; token and chromeClient may
 * be null, while the others are required.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.SchemeHandler

abstract class HiveViewData {
    abstract val url: String
    abstract val postData: String
    abstract val token: OauthToken?
    abstract val schemeHandler: SchemeHandler
    abstract val chromeClient: WebChromeClient?
}
