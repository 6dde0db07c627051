/*
 * Ends the auth-hub dialog flow. It tags the dialog data with type "auth", forwards it through
 * getSocialDialogResultJson to the peppermint listener, clears SocialHiveImpl.isAuthHubInProgress
 * and finishes the host activity. A null payload is replaced by an empty object first.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

class AuthHubDialogDataListener(private val listener : SocialHive.ShowPeppermintDialogListener,
                                private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        val retValue : JSONObject = jsonData ?: JSONObject()

        try {
            // org.json's put returns the same object, so this branch runs whenever put does not
            // throw. The code after the try block only runs when it does throw.
            if(retValue.put("type", "auth") != null) {
                listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, retValue))
                // The order matters: the listener is notified before the flag is cleared and
                // before the activity is closed.
                SocialHiveImpl.isAuthHubInProgress = false
                activity.finish()
                return
            }
        } catch (e: Exception) {
            LoggerImpl.i("authHub, socialDialog onShowHiveDialogWithData(HIVE) exception : $e")
        }

        // Fallback after a failed put; it repeats the same notify, clear and finish steps with the
        // untagged data.
        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, retValue))
        SocialHiveImpl.isAuthHubInProgress = false
        activity.finish()
    }
}
