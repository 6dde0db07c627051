/*
 * Wraps a popup built from a more-games response into an exit prompt that reports each user choice
 * to an optional listener. The dialog is built at construction, rebuilt on configuration changes,
 * and shown through a post to the main looper. When Configuration.ageGateU13 is set, no button
 * opens the response URL.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.PromotionPopupDialog
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveTextView

class PromotionExitDialog (
    activity: Activity,
    private val responseApiMoreGames: MoreGames.MoreGamesResponse,
    private val listener: PromotionExitDialogListener?
) {
    /**
     * Built during construction, so the activity must be usable then; onConfigurationChanged swaps
     * in a new instance.
     */
    private var exitDialog = createDialog(activity)

    private fun createDialog(activity: Activity) : PromotionPopupDialog {

        val builder = PromotionPopupDialog.Builder(activity)

        builder.apply {
            setTitle(responseApiMoreGames.labelMsg)

            setCloseButton(responseApiMoreGames.labelCancel) { listener?.onCancel() }

            if(Configuration.ageGateU13) {
                setMainButton(responseApiMoreGames.labelClose) { listener?.onExit() }
            }
            else {
                setSubButton(responseApiMoreGames.labelClose) { listener?.onExit() }
                setMainButton(responseApiMoreGames.labelMore) {
                    // A blank URL skips the view intent, but onMoreGames is still reported.
                    if(responseApiMoreGames.url.isNotBlank()){
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiMoreGames.url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // A failed launch is printed rather than thrown.
                        activity.startActivityCatching(intent) { it.printStackTrace() }
                    }
                    listener?.onMoreGames()
                }
            }
        }

        return builder.create().apply {
            setCancelable(true)
            // Back press or other cancellation reaches onCancel, like the close button.
            setOnCancelListener { listener?.onCancel() }
            setOnShowListener { listener?.onDialogShow() }

            (findViewById<View>(Resource.getViewId(activity, "hive_default_popup_dialog_title")) as HiveTextView)
                .apply {
                    maxLines = 3
                    gravity = Gravity.CENTER
                    forceLineBreak = true
                    (layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0
                }
        }
    }

    fun cancel() {
        exitDialog.cancel()
    }

    fun dismiss() {
        exitDialog.dismiss()
    }

    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        exitDialog.dismiss()

        exitDialog = createDialog(activity)
        // Clearing the show listener keeps onDialogShow from firing again for the rebuilt dialog.
        exitDialog.setOnShowListener(null)

        show()
    }

    fun show(){
        if(exitDialog.isShowing) return

        // Posting lets callers on any thread request showing.
        Handler(Looper.getMainLooper()).post{
            exitDialog.show()
        }
    }

    interface PromotionExitDialogListener {
        fun onCancel()
        fun onDialogShow()
        fun onExit()
        fun onMoreGames()
    }
}
