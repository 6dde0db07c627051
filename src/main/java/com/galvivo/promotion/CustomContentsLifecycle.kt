/*
 * Builds a forced promotion dialog from the given web-view list when the host activity is created,
 * and ties the dialog's teardown to that activity. Its close callbacks clear the same
 * PromotionImpl state as CustomContentsDialogListener and also finish the activity. onDestroy runs
 * the stored listener's close, so a dialog that is still open reports CLOSED. Configuration
 * changes go to the dialog, and activity results go to PromotionImpl.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.logger.LoggerImpl
import java.util.Locale

/**
 * Shows a custom-contents promotion dialog when the host activity is created. The dialog and its
 * listener are shared with the close callbacks through static fields on PromotionImpl; a close also
 * finishes the host activity.
 */
internal class CustomContentsLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val initData: Init,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val promotionCustomType: Promotion.PromotionCustomType,
    private val contentKey: String,
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, and read by onConfigurationChanged and onDestroy, so both depend
     * on onCreate having run.
     */
    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Captures activity, so each close callback can finish this host activity after clearing
        // PromotionImpl's shared dialog state.
        val promotionDialogListener = object : PromotionDialog.PromotionDialogListener {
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
                // If the branch above ran, the stored listener is now null. The close call in
                // onDestroy, which follows finish, then does nothing, and the close is not
                // reported twice.
                PromotionImpl.mPromotionDialog = null
                activity.finish()
            }

            override fun onDialogShow() {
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
                activity.finish()
            }
        }
        // Stored before the dialog is built so that onDestroy can reach the close path through
        // PromotionImpl. The close callbacks set it back to null.
        PromotionImpl.mPromotionDialogListener = promotionDialogListener

        // Scheme links and the post data for each web view are routed through PromotionImpl. The
        // banner's don't-show-again period is taken from the Init response.
        val promotionDialogBuilder = PromotionDialog.Builder(
            activity,
            PromotionImpl.convertWebViewInfoList(webViewInfoList),
            promotionDialogListener
        ).setForced(true)
            .setSchemeEventFunc { scheme: Scheme ->
                PromotionImpl.processPromotionScheme(scheme)
            }
            .setGeneratePostDataFunc { webViewInfo: PromotionView.WebViewInfo, isForced: String ->
                PromotionImpl.generatePromotionViewPostData(
                    webViewInfo,
                    isForced
                )
            }
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .setBannerDontShowAgainPeriod(initData.response.dontShowAgainPeriod)

        // Only a SPOT promotion whose content key lowercases to "ad" gets the image banner
        // listener, so "AD" and "Ad" match too. Locale.US keeps the lowercasing independent of the
        // device language.
        if (promotionCustomType == Promotion.PromotionCustomType.SPOT) {
            when (contentKey.lowercase(Locale.US)) {
                "ad" -> {
                    promotionDialogBuilder.setImageBannerListener(ImageBannerListenerImpl())
                }
            }
        }

        val dialog = promotionDialogBuilder.build()
        // Published on PromotionImpl before show, because the close callbacks look the dialog up
        // through this static field to dismiss it.
        PromotionImpl.mPromotionDialog = dialog
        this.dialog = dialog

        this.dialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)

        dialog.onConfigurationChanged()
    }

    override fun onDestroy(activity: Activity) {
        // Runs the close path with a default result, so a dialog still open when the activity is
        // destroyed reports CLOSED and frees the shared state. Once a close callback has cleared
        // the listener, this call does nothing.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        // The dialog is dismissed directly only when isCalledFinish is false.
        if(!isCalledFinish){
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
