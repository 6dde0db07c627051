/*
 * Shows an invite share dialog with the given message and link while an activity lives. onCreate
 * builds and shows PromotionUAShareDialog. A configuration change replaces it with a fresh one.
 * Any dismissal with the listener attached reports a new ResultAPI to the share listener and
 * finishes the activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

internal class PromotionUAShareLifecycle(
    private val inviteMessage: String,
    private val inviteLink: String,
    private val isIdentifier: Boolean,
    private val listener: Promotion.PromotionShareListener
) : OnActivityLifecycle() {
    /**
     * Set in onCreate and replaced on each configuration change; both other callbacks need
     * onCreate to have run first.
     */
    lateinit var promotionUAShareDialog: PromotionUAShareDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)

        // Detaching first keeps this planned dismissal from reporting the share and finishing the
        // activity before the replacement is shown.
        promotionUAShareDialog.setOnDismissListener(null)
        promotionUAShareDialog.dismiss()

        promotionUAShareDialog = PromotionUAShareDialog(
            activity,
            inviteMessage,
            inviteLink,
            isIdentifier
        )

        // This fires for every dismissal with the listener attached, whether by the user or by
        // code.
        promotionUAShareDialog.setOnDismissListener {
            listener.onPromotionShare(ResultAPI())
            activity.finish()
        }

        promotionUAShareDialog.show()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionUAShareDialog = PromotionUAShareDialog(
            activity,
            inviteMessage,
            inviteLink,
            isIdentifier
        )

        promotionUAShareDialog.setOnDismissListener {
            listener.onPromotionShare(ResultAPI())
            activity.finish()
        }

        promotionUAShareDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The listener is still attached here, so this dismissal also calls onPromotionShare and
        // finish.
        if (!isCalledFinish) {
            promotionUAShareDialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
