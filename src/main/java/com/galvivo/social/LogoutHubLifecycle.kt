/*
 * Shows the logout dialog in a host activity and relays its outcome. When the dialog reports, a
 * success signs the account out through HiveLifecycle. The response JSON is then tagged with type
 * logout and the activity is finished. Only after AuthImpl.disconnectGoogleProviderAfterLogout
 * calls back is the listener told and isAuthHubInProgress cleared.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class LogoutHubLifecycle(private val listener: SocialHive.ShowPeppermintDialogListener) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, so calling onBackPressed or onDestroy before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.logoutHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                if (result.isSuccess) {
                    HiveLifecycle.onSignOut()
                }
                // Either the dialog's own object, mutated in place, or a fresh one carries type
                // logout, so responseJson is never null.
                var responseJson = JSONObject()
                if (jsonData != null) {
                    responseJson = jsonData
                    jsonData.put("type", "logout")
                } else {
                    try {
                        responseJson.put("type", "logout")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                activity.finish()
                AuthImpl.disconnectGoogleProviderAfterLogout {
                    listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, responseJson))
                    // ShowLogoutHub完了
                    SocialHiveImpl.isAuthHubInProgress = false
                }
            }
        })
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
