/*
 * Keeps the activity it was built with and calls finish on it from onClose, so each instance ends
 * exactly that activity.
 */
package com.galvivo.promotion

import android.app.Activity

/**
 * Closes the host activity once the engagement error dialog is gone.
 */
internal class EngagementErrorCallback(private val activity: Activity) : EngagementErrorDialog.EngagementErrorDialogListener {
    override fun onClose() {
        activity.finish()
    }
}
