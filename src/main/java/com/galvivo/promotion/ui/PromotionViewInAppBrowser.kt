/*
 * Hands the promotion URL to the platform InAppBrowser rather than drawing a view of its own. When
 * the browser reports back, the close listener is notified whatever the result is.
 */
package com.galvivo.promotion.ui

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.platformhelper.InAppBrowser
import com.galvivo.platformhelper.InAppBrowserData

class PromotionViewInAppBrowser(activity: Activity, url: String) : PromotionView(activity, url) {

    override fun onCreateWebView(): HiveWebView {
        // A detached web view from the initialization context meets the base-class hook; the page
        // is shown by InAppBrowser instead.
        return HiveWebView(HiveCoreInitializer.initContext)
    }

    override fun onCreateView(url: String) {
        Logger.d("[PromotionViewInAppBrowser] onCreateView = $url")
        val inAppBrowserData = InAppBrowserData(url, true)

        InAppBrowser.show(
            HiveCoreInitializer.initContext, inAppBrowserData,
            object : InAppBrowser.InAppBrowserListener {
                override fun onInAppBrowser(result: ResultAPI) {
                    Logger.d("[PromotionViewInAppBrowser] onInAppBrowser resultAPI = $result")
                    // Any ResultAPI, success or failure, ends the promotion view.
                    buttonClickedListener?.onClose()
                }
            }
        )
    }
}
