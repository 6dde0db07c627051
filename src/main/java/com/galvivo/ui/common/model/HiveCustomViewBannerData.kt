/*
 * Carries what a custom view banner needs to load a web page: its appearance plus the shared URL,
 * post body, optional token, scheme handler and optional chrome client.
 */
package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.common.view.HiveCustomViewBanner

internal data class HiveCustomViewBannerData(
    val appearance: HiveCustomViewBanner.ViewAppearance,
    override val url: String,
    override val postData: String,
    override val token: OauthToken?,
    override val schemeHandler: SchemeHandler,
    override val chromeClient: WebChromeClient?
) : HiveViewData()
