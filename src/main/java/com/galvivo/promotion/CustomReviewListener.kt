/*
 * Turns each button of a custom review dialog into a logged review key and a result for the
 * caller's listener. Every button callback clears PromotionImpl.mShowingReview, logs a key from
 * the review protocol and reports CLOSED. The result message names the button: OK, NO, NEXT or the
 * custom button type. Only onDialogShow reports OPENED, with a default result.
 */
package com.galvivo.promotion

import android.content.Intent
import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.protocol.promotionv2.Review

internal class CustomReviewListener(
    private val listener: Promotion.PromotionViewListener?,
    private val review: Review,
    private val customReviewInfo: Review.ReviewResponse.CustomReview,
    private val protocolCustomReviewInfo: Review.ReviewResponse.CustomReview
) : PromotionCustomReviewListener {
    override fun onDialogShow() {
        Logger.i("[Promotion] onDialogShow()")

        val result = ResultAPI()

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED);
    }

    override fun onReview() {
        Logger.i("[Promotion] onReview()")

        PromotionImpl.mShowingReview = false
        PromotionImpl.logReview(review.response.keyOk)
        val result = ResultAPI(ResultAPI.Code.Success, "OK")

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
    }

    override fun onCancel() {
        Logger.i("[Promotion] onCancel()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNo)
        val result = ResultAPI(ResultAPI.Code.Success, "NO")

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
    }

    override fun onNext() {
        Logger.i("[Promotion] onNext()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNext)
        val result = ResultAPI(ResultAPI.Code.Success, "NEXT")

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
    }

    override fun onCustom() {
        Logger.i("[Promotion] onCustom()")

        PromotionImpl.mShowingReview = false

        // The logged key and the result message come from customReviewInfo, while the URL to open
        // is read from protocolCustomReviewInfo.
        PromotionImpl.logReview(customReviewInfo.customButtonType)
        // A non-blank URL is first offered to PromotionImpl as a scheme. Only when that returns
        // false is it opened with ACTION_VIEW on the most recent activity. Any exception is
        // printed and swallowed, so the listener is still told CLOSED afterwards.
        if (protocolCustomReviewInfo.customButtonUrl.isNotBlank()) {
            runCatching {
                if (!PromotionImpl.processPromotionScheme(Scheme(protocolCustomReviewInfo.customButtonUrl))) {
                    HiveActivity.recentActivity.startActivityCatching(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(protocolCustomReviewInfo.customButtonUrl)
                    })
                }
            }.onFailure { it.printStackTrace() }
        }


        val result = ResultAPI(ResultAPI.Code.Success, customReviewInfo.customButtonType)

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
    }
}
