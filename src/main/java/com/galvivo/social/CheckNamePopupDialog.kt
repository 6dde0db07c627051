/*
 * Shows a popup that asks the user to retry or exit a name check, and passes the buttons and
 * cancellation on to a CheckNameListener. The dialog is built once in the constructor. show,
 * dismiss and cancel each post their call to the main looper, so they can be called from any
 * thread, and return whether the post was queued.
 */
package com.galvivo.social

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class CheckNamePopupDialog(context: Context, listener: CheckNameListener){

    interface CheckNameListener {
        fun onRetry()

        fun onExit()
    }

    /**
     * A missing string resource falls back to empty text rather than null.
     */
    private val message: String = Resource.getString("hive_social_check_name_dialog_message") ?: ""
    private val yesButtonMessage: String = Resource.getString("hive_social_check_name_dialog_yes_btn_message") ?: ""
    private val noButtonMessage: String = Resource.getString("hive_social_check_name_dialog_no_btn_message") ?: ""
    private val checkNamePopupDialog: HiveDefaultPopupDialog

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)
        builder.setMessage(message)
        builder.setMainButton(yesButtonMessage) {
            listener.onRetry()
        }
        builder.setSubButton(noButtonMessage) {
            listener.onExit()
        }
        // Cancelling is treated as a retry, so onExit is wired only to the sub button.
        builder.setCancelListener {
            listener.onRetry()
        }

        checkNamePopupDialog = builder.create()
    }

    fun cancel(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.cancel()
        }
    }

    fun dismiss(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.dismiss()
        }
    }

    fun show(): Boolean {
        return Handler(Looper.getMainLooper()).post {
            checkNamePopupDialog.show()
        }
    }
}
