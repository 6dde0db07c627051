/*
 * Holds the load inputs of a fullscreen web view, meaning the inherited URL, post body, optional
 * token, scheme handler and chrome client, with no extra fields.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.SchemeHandler

data class HiveFullscreenViewData(
    override val url: String,
    override val postData: String,
    override val token: OauthToken?,
    override val schemeHandler: SchemeHandler,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
