/*
 * Forwards promotion dialog events to the caller's PromotionViewListener and maps each callback to
 * a result type: GOBACK, OPENED, FINISH_PLAYBACK, START_PLAYBACK or CLOSED. The two close
 * callbacks first tear down state shared on PromotionImpl. They dismiss the stored dialog, clear
 * the stored listener and reset the showing flag, and only then notify the caller. No activity is
 * finished on close here.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class CustomContentsDialogListener(
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : PromotionDialog.PromotionDialogListener {
    /**
     * A close that comes through a scheme reports GOBACK. The listener hears about it only while a
     * dialog is still stored, so a repeated close stays silent, but the field is cleared in either
     * case.
     */
    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        val promotionDialog = PromotionImpl.mPromotionDialog
        if (promotionDialog != null) {
            promotionDialog.dismissMercury()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowingPromotion.set(false)
            LoggerImpl.apiCallbackLog(
                Promotion.TAG,
                fApiName,
                result.toString()
            )

            listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK);
        }
        PromotionImpl.mPromotionDialog = null
    }

    override fun onDialogShow() {
        // A default-constructed ResultAPI serves as the result reported for opening.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(
            Promotion.TAG,
            fApiName,
            result.toString()
        )

        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED);
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK);
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK);
    }

    override fun needDialogClosed(result: ResultAPI) {
        val promotionDialog = PromotionImpl.mPromotionDialog
        if (promotionDialog != null) {
            promotionDialog.dismissMercury()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowingPromotion.set(false)
            LoggerImpl.apiCallbackLog(
                Promotion.TAG,
                fApiName,
                result.toString()
            )

            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED);
        }
        PromotionImpl.mPromotionDialog = null
    }
}
