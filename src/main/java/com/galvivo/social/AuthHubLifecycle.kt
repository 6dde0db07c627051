/*
 * Hosts the login social dialog inside an activity lifecycle. onCreate creates the dialog and
 * shows it with the stored JSON, and back presses are delegated to the dialog. onDestroy always
 * clears the auth-hub progress flag. When the activity was not closed through a finish call,
 * onDestroy also reports a user-cancel result of type "auth".
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class AuthHubLifecycle(private val jsonData: JSONObject?,
                       private val listener: SocialHive.ShowPeppermintDialogListener) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate; calling onBackPressed before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The data listener finishes this same activity after it reports, which ends the flow
        // normally.
        socialDialog = SocialDialog.loginHive(
            activity,
            isClear = SocialHiveImpl.isClear,
            listener = AuthHubDialogDataListener(listener, activity)
        )

        socialDialog.show(jsonData)
    }

    override fun onDestroy(activity: Activity) {
        val retValue = JSONObject()

        try {
            retValue.put("type", "auth")
        } catch (e: Exception) {
            LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) onDestroy exception : $e")
        }
        SocialHiveImpl.isAuthHubInProgress = false

        // A fixed cancel result that is built on every destroy but reported only when the check
        // below passes.
        val msg = ResultAPI(
            -6,
            ResultAPI.Code.SocialHIVESocialDialogClosed,
            "User Cancel"
        )
        // When isCalledFinish is set, the data listener has presumably already notified the
        // caller, so this check prevents a second callback.
        if (!this.isCalledFinish) {
            listener.onPeppermintDialog(msg, SocialHiveImpl.getSocialDialogResultJson(msg, retValue))
        }

        super.onDestroy(activity)
    }
}
