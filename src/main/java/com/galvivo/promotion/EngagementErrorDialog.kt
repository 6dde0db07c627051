/*
 * Wraps a one-message popup with localized text, tells the listener when it closes, and rebuilds
 * it when the configuration changes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class EngagementErrorDialog(activity: Activity, private val listener: EngagementErrorDialogListener?) {

    /**
     * Declared before engagementErrorDialog because createDialog reads both strings while the
     * object is being constructed.
     */
    private var textMessage : String = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
    private var closeMessage : String = Resource.getString("hive_permission_ok") ?: ""
    private var engagementErrorDialog : HiveDefaultPopupDialog = createDialog(activity)

    private fun createDialog(activity: Activity): HiveDefaultPopupDialog {
        val builder = HiveDefaultPopupDialog.Builder(activity)
        builder.setMessage(textMessage)
        // Both button actions are empty, so the caller hears only through onClose from the dismiss
        // listener.
        builder.setCloseButton("") {}
        builder.setMainButton(closeMessage) {}
        builder.setDismissListener {
            listener?.onClose()
        }

        return builder.create()
    }

    fun dismiss() {
        engagementErrorDialog.dismiss()
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // The dismiss listener is removed first so that dismissing the old dialog during a rebuild
        // does not fire onClose; the replacement is built for the passed activity and shown right
        // away.
        engagementErrorDialog.setOnDismissListener(null)
        engagementErrorDialog.dismiss()

        engagementErrorDialog = createDialog(activity)

        engagementErrorDialog.show()
    }

    fun show() : Boolean {
        // Returns whether the show was queued on the main thread, not whether the dialog appeared.
        return Handler(Looper.getMainLooper()).post {
            engagementErrorDialog.show()
        }
    }

    public interface EngagementErrorDialogListener{
        fun onClose()
    }
}
