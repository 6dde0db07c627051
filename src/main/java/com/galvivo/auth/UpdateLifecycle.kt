/*
 * Shows a maintenance dialog inside an activity's lifecycle during an update login, and turns the
 * way the dialog closes into the login outcome. onCreate builds and shows the dialog, so nothing
 * may touch it before that call. Configuration changes are forwarded to the dialog, and onDestroy
 * dismisses it unless finish was already called. A plain dismiss stores the account and reports a
 * blacklist result through onLoginFinish. A button dismiss reports through onLoginFail with a code
 * chosen by the button.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Update
import com.galvivo.ui.OnActivityLifecycle

class UpdateLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val update: Update,
    private val uid: String,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; calling onConfigurationChanged or onDestroy earlier would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(activity, maintenanceModel, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {

                // A plain dismiss still records the account with the AUTO login type, yet reports
                // it with -8 and AuthUserInBlacklist.
                AuthImpl.loginType =
                    AuthDataInterface.LoginType.AUTO
                AuthImpl.currentAccount =
                    AuthDataInterface.Account(
                        update.response.accountVid,
                        uid,
                        did,
                        update.response.accountSessionkey
                    )
                AuthImpl.isLoginInProgress = false
                // The activity is finished before the listener is called back, on both dismiss
                // paths.
                activity.finish()

                AuthImpl.onLoginFinish(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthUserInBlacklist,
                        logMsg
                    ),
                    AuthDataInterface.LoginType.ACCOUNT,
                    AuthImpl.currentAccount,
                    null,
                    fApiName,
                    listener
                )
            }

            override fun onDismissWithButtonAction(
                dialog: DialogInterface,
                buttonAction: MaintenanceDialog.MaintenanceActionType
            ) {
                // A button dismiss leaves loginType and currentAccount as they were and only
                // clears the in-progress flag.
                AuthImpl.isLoginInProgress = false
                activity.finish()

                val api: ResultAPI
                // Only DONE yields 0. Every other action, including any not listed here, yields
                // -17 with a _DoExit code, for example TIMEOVER gives
                // AuthUserInBlacklistTimeover_DoExit.
                when (buttonAction) {
                    MaintenanceDialog.MaintenanceActionType.TIMEOVER ->
                        api =
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.OPEN_URL ->
                        api =
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.EXIT -> api =
                        ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
                    MaintenanceDialog.MaintenanceActionType.DONE -> api =
                        ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
                    else -> api =
                        ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
                }
                AuthImpl.onLoginFail(
                    api,
                    AuthDataInterface.LoginType.ACCOUNT,
                    fApiName,
                    listener
                )
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // isCalledFinish comes from OnActivityLifecycle. The dialog is dismissed here only when
        // the activity is destroyed without finish having been called.
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
