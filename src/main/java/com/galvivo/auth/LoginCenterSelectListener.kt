/*
 * Acts on the account chosen in the select dialog. A null or blank choice opens the logout screen
 * through LogoutHiveLifecycle, and any other value goes to AuthImpl.requestUpdate.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity

class LoginCenterSelectListener(
    private val listener: AuthDataInterface.AuthLoginListener,
    private val fApiName: String,
    private val activity: Activity
) : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
    override fun onWebViewFinish(select: String?) {
        if (select.isNullOrBlank()) {
            val intent = Intent()
            // The clear-background extra is added only when getAuthDialogClear returns false.
            if (!SocialHiveImpl.getAuthDialogClear()) {
                intent.putExtra("hive_ui_clear_background", true)
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, LogoutHiveLifecycle(fApiName, listener))
        } else {
            AuthImpl.requestUpdate(select, listener, fApiName)
        }
        // Runs on both branches, after the next step has been started, so the select activity
        // always closes.
        activity.finish()
    }
}
