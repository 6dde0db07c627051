/*
 * Maps the legacy review dialog's events to promotion-view reports. Showing reports OPENED with a
 * default ResultAPI, and the three buttons differ only in the response key and message they pass
 * to close.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Review

/**
 * Answers the older review dialog the way CustomReviewListener answers the custom one: each
 * button clears mShowingReview, logs its key, reports CLOSED with Success and the button name
 * ("OK", "NO", "NEXT"), and closes the host activity.
 */
internal class LegacyReviewCallback(
    private val review: Review,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val activity: Activity
) : com.galvivo.promotion.ui.PromotionReviewDialog.PromotionReviewDialogListener {
    /**
     * Showing leaves mShowingReview untouched, so the flag stays as it is until a button press
     * reaches close.
     */
    override fun onDialogShow() {
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onReview() = close(review.response.keyOk, "OK")

    override fun onCancel() = close(review.response.keyNo, "NO")

    override fun onNext() = close(review.response.keyNext, "NEXT")

    /**
     * The flag is cleared and the key logged before the listener runs, and finish comes last. The
     * listener therefore already sees the flag cleared while the activity has not yet been asked
     * to finish.
     */
    private fun close(key: String, message: String) {
        PromotionImpl.mShowingReview = false
        PromotionImpl.logReview(key)
        val result = ResultAPI(ResultAPI.Code.Success, message)
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        activity.finish()
    }
}
