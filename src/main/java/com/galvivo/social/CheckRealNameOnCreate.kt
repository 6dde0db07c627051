package com.galvivo.social

import android.app.Activity
import org.json.JSONObject

/**
 * The answer to the real-name check popup. Both choices finish the popup's activity first: retry
 * runs the check again in the dialog, exit closes the dialog with what its closeParam holds.
 */
internal class CheckRealNameOnCreate(
    private val dialog: SocialDialog,
    private val activity: Activity,
    private val optionJsonData: JSONObject
) : CheckNamePopupDialog.CheckNameListener {
    override fun onRetry() {
        activity.finish()
        dialog.handleSocialRequestCheckRealNameScheme(optionJsonData)
    }

    override fun onExit() {
        activity.finish()
        dialog.dismiss()
    }
}
