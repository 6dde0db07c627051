/*
 * Shows the legacy review dialog when the host activity is created. The dialog is built from the
 * review response's labels and URL, and LegacyReviewCallback, which is given the activity, handles
 * its buttons. Configuration changes are passed to the dialog. On destroy the dialog is cancelled
 * unless isCalledFinish is set.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.promotion.ui.PromotionReviewDialog
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.promotion.ui.model.Review as ReviewModel

internal class LegacyReviewLifecycle(
    private val review: Review,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, and read by onConfigurationChanged and onDestroy, so both require
     * onCreate to have run first.
     */
    lateinit var promotionReviewDialog: PromotionReviewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val data = ReviewModel(
            title = review.response.labelTitle,
            msg = review.response.labelMsg,
            ok = review.response.labelOk,
            no = review.response.labelNo,
            next = review.response.labelNext,
            url = review.response.url,
        )

        promotionReviewDialog = PromotionReviewDialog(
            activity,
            data,
            LegacyReviewCallback(review, fApiName, listener, activity)
        )
        promotionReviewDialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        promotionReviewDialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish){
            promotionReviewDialog.cancel()
        }

        super.onDestroy(activity)
    }
}
