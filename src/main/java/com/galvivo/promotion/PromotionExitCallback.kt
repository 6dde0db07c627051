/*
 * Maps the exit dialog's events to promotion-view reports. The three buttons share close and
 * differ only in the response key logged and the result type: only Exit reports NEED_TO_EXIT, and
 * More games reports CLOSED like Cancel.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.MoreGames

/**
 * Answers the exit dialog's buttons: each one clears the showing flag, logs its key, reports to
 * the listener and closes the host activity. Exit asks the game to quit (NEED_TO_EXIT).
 */
internal class PromotionExitCallback(
    private val moreGames: MoreGames,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val activity: Activity
) : PromotionExitDialog.PromotionExitDialogListener {
    /**
     * Showing leaves mShowingExit as it is, and only close clears it.
     */
    override fun onDialogShow() {
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onCancel() = close(moreGames.response.keyCancel, Promotion.PromotionViewResultType.CLOSED)

    override fun onExit() = close(moreGames.response.keyClose, Promotion.PromotionViewResultType.NEED_TO_EXIT)

    override fun onMoreGames() = close(moreGames.response.keyMore, Promotion.PromotionViewResultType.CLOSED)

    private fun close(key: String, type: Promotion.PromotionViewResultType) {
        PromotionImpl.mShowingExit = false
        PromotionImpl.logExit(key)
        // Every button reports a default ResultAPI with no message, so the listener tells Cancel
        // from More games only by nothing at all, and Exit only by its result type.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
        listener?.onPromotionView(result, type)
        activity.finish()
    }
}
