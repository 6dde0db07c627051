/*
 * Forwards offerwall dialog events to the caller's listener, and finishes the host activity when
 * the offerwall closes or its playback finishes. Both close callbacks wait WAIT_TIME on the main
 * looper before doing their work. They then dismiss the offerwall, clear PromotionImpl's offerwall
 * listener and showing flag, notify GOBACK or CLOSED, and finish the activity. The dialog is read
 * from PromotionImpl.mPromotionDialog when the delayed block runs, not when the close was
 * requested.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class OfferwallDialogListener(
    private val activity: Activity,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : PromotionDialog.PromotionDialogListener {
    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        val handler = Handler(Looper.getMainLooper())
        // Because the body runs later, a second close request within the delay posts a second
        // runnable. The first runnable clears mPromotionDialog, so the second one only calls
        // finish again and does not notify.
        handler.postDelayed({
            val promotionDialog = PromotionImpl.mPromotionDialog
            if (promotionDialog != null) {
                promotionDialog.dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false
                LoggerImpl.apiCallbackLog(
                    Promotion.TAG,
                    fApiName,
                    result.toString()
                )

                listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK);
            }
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, WAIT_TIME)
    }

    override fun onDialogShow() {
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED);
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
        // Finishing playback ends the host activity at once, without the delayed teardown that the
        // close callbacks perform.
        activity.finish()
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK);
    }

    override fun needDialogClosed(result: ResultAPI) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val promotionDialog = PromotionImpl.mPromotionDialog
            if (promotionDialog != null) {
                promotionDialog.dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false
                LoggerImpl.apiCallbackLog(
                    Promotion.TAG,
                    fApiName,
                    result.toString()
                )

                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
            }
            PromotionImpl.mPromotionDialog = null
            activity.finish()
        }, WAIT_TIME)
    }
}
