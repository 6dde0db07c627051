package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Delay in milliseconds before the teardown in needDialogClosed runs.
 */
const val WAIT_TIME = 100L

class PromotionDialogListenerImpl(
    private val activity: Activity,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val orientation: Int
) : PromotionDialog.PromotionDialogListener {

    /**
     * 프로모션 플레이백 start 콜백
     *
     * @param result 관련된 결과 정보를 담고 있는 ResultAPI 객체
     */
    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }

    /**
     * 프로모션 플레이백 finish 콜백
     *
     * @param result 관련된 결과 정보를 담고 있는 ResultAPI 객체
     */
    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        // Restores the orientation given at construction once playback ends.
        activity.requestedOrientation = orientation
    }

    /**
     * 프로모션 열림 콜백
     */
    override fun onDialogShow() {
        // Opening always reports a default ResultAPI.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    /**
     * 프로모션 닫힘 콜백 (프로모션을 닫아야 하는 상황)
     *
     * @param result 관련된 결과 정보를 담고 있는 ResultAPI 객체
     */
    override fun needDialogClosed(result: ResultAPI) {
        // Teardown runs WAIT_TIME (100 ms) later on the main looper. The listener hears CLOSED
        // only if a dialog is still set, but mPromotionDialog is cleared and the activity finished
        // in every case.
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.let {
                it.dismissMercury()
                // Clearing the shared listener and showing flag lets another promotion be shown
                // afterwards.
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            }
            PromotionImpl.mPromotionDialog = null

            activity.finish()
        }, WAIT_TIME)
    }

    /**
     * 프로모션 닫힘 콜백 (스키마 포함)
     *
     * @param result 관련된 결과 정보를 담고 있는 ResultAPI 객체
     */
    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        // Same teardown as the overload above, except the listener receives GOBACK instead of
        // CLOSED.
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.let {
                it.dismissMercury()
                PromotionImpl.mPromotionDialogListener = null
                PromotionImpl.mShowingPromotion.set(false)
                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
            }
            PromotionImpl.mPromotionDialog = null

            activity.finish()
        }, WAIT_TIME)
    }
}
