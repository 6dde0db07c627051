/*
 * Shows the logout social dialog in an activity. When the dialog reports back, it clears the
 * current account, finishes the activity and reports a logout. The dialog's own result and JSON
 * data are ignored, so the reported outcome is always success with code 0.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

class LogoutLifecycle(private val fApiName: String, private val listener: AuthDataInterface.AuthLogoutListener?) : OnActivityLifecycle() {
  /**
   * Set in onCreate; onBackPressed and onDestroy rely on it already being initialized.
   */
  lateinit var socialDialog: SocialDialog

  override fun onBackPressed(): Boolean {
    return socialDialog.onBackPressed()
  }

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    socialDialog = SocialDialog.logoutHive(activity, object : SocialHive.ShowHiveDialogDataListener{
      override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        AuthImpl.currentAccount = null
        AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT

        val apiResult = ResultAPI(0, ResultAPI.Code.Success, "[logout] success")

        activity.finish()
        // The logout listener is notified only once the Google provider disconnect callback runs.
        AuthImpl.disconnectGoogleProviderAfterLogout {
          AuthImpl.onLogoutFinish(apiResult, fApiName, listener)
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
