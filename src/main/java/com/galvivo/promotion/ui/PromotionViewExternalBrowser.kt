/*
 * Sends the promotion URL to whatever app handles ACTION_VIEW instead of showing it in place, then
 * reports a close to the listener so the caller can dismiss the promotion view.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PromotionViewExternalBrowser(activity: Activity, url: String) : PromotionView(activity, url) {
    override fun onCreateWebView(): HiveWebView {
        // A detached web view built from the initialization context meets the base-class hook;
        // nothing here loads the URL into it.
        return HiveWebView(HiveCoreInitializer.initContext)
    }

    override fun onCreateView(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        HiveActivity.recentActivity.startActivityCatching(intent)
        // Close the promotion view shortly after handing the URL to the external browser
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            // The listener is optional; with none set, nothing happens after the delay.
            buttonClickedListener?.onClose()
        }
    }
}
