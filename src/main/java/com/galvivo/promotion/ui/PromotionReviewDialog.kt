/*
 * Wraps a PromotionPopupDialog built from a Review and passes its events to an optional listener.
 * The close button reports onCancel, while the sub button and any cancel of the dialog report
 * onNext. The main button opens the review URL in another activity, then reports onReview. Showing
 * is posted to the main looper, and a configuration change replaces the dialog with a newly built
 * one.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.model.Review
import com.galvivo.ui.dialog.HivePopupDialog

class PromotionReviewDialog(activity: Activity, private val review: Review, private val listener: PromotionReviewDialogListener?) {
    interface PromotionReviewDialogListener{
        fun onCancel()
        fun onNext()
        fun onReview()
        fun onDialogShow()
    }
    /**
     * Built during construction, which works because the review and listener constructor
     * properties are assigned before this initializer runs.
     */
    private var reviewDialog: PromotionPopupDialog = createDialog(activity)

    private fun createDialog(activity: Activity) =
        PromotionPopupDialog.Builder(activity).run {
            setTitle(review.title)
            setMessage(review.msg)
            setCloseButton(review.no) {
                listener?.onCancel()
            }
            setSubButton(review.next) {
                listener?.onNext()
            }
            setMainButton(review.ok) {
                // A blank URL skips the launch, but onReview still fires; a failed launch is only
                // logged.
                if(review.url.isNotBlank()) {
                    activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(review.url)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }) {
                        Logger.w("[PromotionReviewDialog] init\ne: ${it.message}")
                    }
                }
                listener?.onReview()
            }
            setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
            create().also { dialog ->
                dialog.setCancelable(true)
                // A back press or a call to cancel() lands here, so these report onNext rather
                // than onCancel.
                dialog.setOnCancelListener {
                    listener?.onNext()
                }
                dialog.setOnShowListener {
                    listener?.onDialogShow()
                }
            }
        }

    fun cancel() {
        reviewDialog.cancel()
    }

    fun dismiss() {
        reviewDialog.dismiss()
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // dismiss() does not fire the cancel listener, so replacing the dialog sends no onNext.
        reviewDialog.dismiss()
        reviewDialog = createDialog(activity)
        // The recreated dialog does not report onDialogShow again
        reviewDialog.setOnShowListener(null)
        show()
    }

    fun show() {
        if(reviewDialog.isShowing) return
        Handler(Looper.getMainLooper()).post {
            reviewDialog.show()
        }
    }
}
