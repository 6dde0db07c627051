/*
 * Receives the in-app browser's result for a promotion view and only writes it to the debug log.
 */
package com.galvivo.promotion

import com.galvivo.ResultAPI
import com.galvivo.core.Logger
import com.galvivo.platformhelper.InAppBrowser

class PromotionViewBrowserListener : InAppBrowser.InAppBrowserListener {
    override fun onInAppBrowser(result: ResultAPI) {
        Logger.d("[Promotion] InAppBrowser resultAPI = $result")
    }
}
