/*
 * Hosts an offerwall dialog for the lifetime of an activity. onCreate builds a forced
 * PromotionDialog from the web view list, stores it in PromotionImpl.mPromotionDialog and shows
 * it. onDestroy notifies the shared dialog listener, dismisses the dialog and clears the showing
 * flag. Activity results go straight to PromotionImpl.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

internal class OfferwallLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so onDestroy needs onCreate to have run first or reading it
     * throws.
     */
    lateinit var dialog: PromotionDialog

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val promotionDialogListener = OfferwallDialogListener(activity, apiName, listener)

        PromotionImpl.mPromotionDialog = PromotionDialog.Builder(
            activity,
            PromotionImpl.convertWebViewInfoList(webViewInfoList),
            promotionDialogListener
        ).setForced(true)
            .setSchemeEventFunc { uri -> PromotionImpl.processPromotionScheme(uri) }
            .setGeneratePostDataFunc { webViewInfo, isForced ->
                PromotionImpl.generatePromotionViewPostData(
                    webViewInfo,
                    isForced
                )
            }
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient()).build()

        // This keeps its own reference, so onDestroy dismisses this dialog even if
        // PromotionImpl.mPromotionDialog is reassigned meanwhile.
        dialog = PromotionImpl.mPromotionDialog!!
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The listener is told first and is skipped when it is null.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        // The dialog is only dismissed here when isCalledFinish is false.
        if (!isCalledFinish) {
            dialog.dismiss()
        }

        // Cleared on every destroy, whichever branch ran above.
        PromotionImpl.mShowingOfferwall = false

        super.onDestroy(activity)
    }
}
