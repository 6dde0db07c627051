/*
 * Shows a maintenance dialog in an activity during guest login and turns the way the dialog closes
 * into a login result. onCreate builds and shows the dialog, and onConfigurationChanged and
 * onDestroy use the dialog field afterwards, so onCreate must run first. A plain dismiss ends as a
 * finished guest login with the guest account set. A button action ends as a login failure whose
 * code depends on the action.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.ui.OnActivityLifecycle

class GuestLoginLifecycle(
  private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
  private val guestLogin: GuestLogin,
  private val did: String?,
  private val logMsg: String,
  private val fApiName: String,
  private val listener: AuthDataInterface.AuthLoginListener) : OnActivityLifecycle() {

  /**
   * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
   */
  lateinit var dialog: MaintenanceDialog

  override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
    super.onConfigurationChanged(activity, newConfig)
    dialog.onConfigurationChanged(activity, newConfig)
  }

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    dialog = MaintenanceDialog(activity, maintenanceModel, object : MaintenanceDialog.OnDismissListener{
      override fun onDismiss(dialog: DialogInterface) {
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        // The account is built from the guest login response with null as its second field, and
        // this is the account handed to onLoginFinish.
        AuthImpl.currentAccount = AuthDataInterface.Account(guestLogin.response.guestVid, null, did, guestLogin.response.guestSessionkey)
        // The in-progress flag is cleared and the activity finished before the result is reported,
        // in both dismiss paths.
        AuthImpl.isLoginInProgress = false
        activity.finish()
        AuthImpl.onLoginFinish(
          ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg),
          AuthDataInterface.LoginType.GUEST,
          AuthImpl.currentAccount,
          null,
          fApiName,
          listener
        )
      }

      override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthImpl.isLoginInProgress = false
        activity.finish()

        // Only DONE yields code 0; TIMEOVER, OPEN_URL, EXIT and any other action yield -17 with a
        // matching _DoExit code.
        val result = when(buttonAction) {
          MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
          }
          MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
          }
          MaintenanceDialog.MaintenanceActionType.EXIT -> {
            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
          }
          MaintenanceDialog.MaintenanceActionType.DONE -> {
            ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
          }
          else -> {
            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
          }
        }
        AuthImpl.onLoginFail(result, AuthDataInterface.LoginType.GUEST, fApiName, listener)
      }
    })

    dialog.show()
  }

  override fun onDestroy(activity: Activity) {
    // When isCalledFinish is false, the dialog is dismissed here before the base teardown runs.
    if (!isCalledFinish) {
      dialog.dismiss()
    }

    super.onDestroy(activity)
  }
}
