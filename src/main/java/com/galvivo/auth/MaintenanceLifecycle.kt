/*
 * Shows a maintenance dialog inside a hosting activity and turns how it closes into a ResultAPI
 * for the maintenance listener. onCreate builds and shows the dialog, and configuration changes
 * are forwarded to it. onDestroy dismisses it unless the base class reports that finish was
 * already called. Either dismiss path finishes the activity first, then posts the listener call to
 * the main looper, logging the result under apiName before delivering it with the stored info.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceInfo
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.OnActivityLifecycle

class MaintenanceLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val notice: GetNotice,
    private val apiName: String,
    private val listener: AuthMaintenanceListener,
    private val info: AuthMaintenanceInfo?
) : OnActivityLifecycle() {

    /**
     * Set only in onCreate; onConfigurationChanged or onDestroy reaching it before onCreate would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(
            activity,
            maintenanceModel,
            object : MaintenanceDialog.OnDismissListener {
                // Plain dismissal counts as success: code 0 with a message that embeds the notice.
                override fun onDismiss(dialog: DialogInterface) {
                    activity.finish()
                    val handler = Handler(Looper.getMainLooper())
                    // Posting defers the listener until after this dismiss callback and the finish
                    // request return.
                    handler.post {
                        val maintenanceResult =
                            ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, apiName, maintenanceResult.toString())
                        listener.onAuthMaintenance(maintenanceResult, info)
                    }
                }

                override fun onDismissWithButtonAction(
                    dialog: DialogInterface,
                    buttonAction: MaintenanceDialog.MaintenanceActionType
                ) {
                    activity.finish()
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        // Only DONE maps to 0. TIMEOVER, OPEN_URL, EXIT and any other action yield
                        // -17 with a code naming that action, each with an empty message. Example:
                        // EXIT delivers ResultAPI(-17, AuthMaintenanceActionExit_DoExit, "").
                        val maintenanceResult = when (buttonAction) {
                            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                                -17,
                                ResultAPI.Code.AuthMaintenanceTimeover_DoExit,
                                ""
                            )

                            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                                -17,
                                ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit,
                                ""
                            )

                            MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(
                                -17,
                                ResultAPI.Code.AuthMaintenanceActionExit_DoExit,
                                ""
                            )

                            MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                                0,
                                ResultAPI.Code.AuthMaintenanceActionDone,
                                ""
                            )

                            else -> ResultAPI(
                                -17,
                                ResultAPI.Code.AuthMaintenanceActionDefault_DoExit,
                                ""
                            )
                        }

                        LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, apiName, maintenanceResult.toString())
                        listener.onAuthMaintenance(
                            maintenanceResult,
                            info
                        )
                    }
                }
            })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // isCalledFinish comes from OnActivityLifecycle; the dialog is dismissed here only when it
        // is false, before the base onDestroy runs.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
