/*
 * Shows a MaintenanceDialog for a blacklisted login inside an activity lifecycle and reports how
 * it closed through the maintenance listener. onCreate builds and shows the dialog, and both
 * dismiss paths finish the activity before calling the listener. A plain dismiss passes the
 * constructor's result with a one-item list holding the blacklist info. A button dismiss maps the
 * action to its own ResultAPI and passes no list. Configuration changes are forwarded to the
 * dialog.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

internal class AuthV4NetworkShowBlacklistDialog(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val blacklistInfo: AuthV4.AuthV4MaintenanceInfo,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI
) : OnActivityLifecycle() {
	/**
	 * Assigned only in onCreate; onConfigurationChanged and onDestroy read it, so they must not
	 * run before onCreate or the lateinit access throws.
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
				activity.finish()

				// A new list on each dismissal, holding only this blacklist entry.
				val maintenances = java.util.ArrayList<AuthV4.AuthV4MaintenanceInfo>()
				maintenances.add(blacklistInfo)

				// 로그인 제한 정보를 받아 별도 처리 없이 콜백 반환
				listener.onAuthV4Maintenance(resultApi, maintenances)
			}

			override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
				activity.finish()

				// 로그인 제한 정보를 받아 지정된 버튼 액션에 따라 별도 처리 후 콜백 반환
				val resultApi = when(buttonAction) {
					// Only DONE gives code 0; every other action, unlisted ones included through
					// else, gives -17 with a _DoExit code. This local shadows the constructor's
					// resultApi.
					MaintenanceDialog.MaintenanceActionType.DONE -> { ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, "") }
					MaintenanceDialog.MaintenanceActionType.TIMEOVER -> { ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "") }
					MaintenanceDialog.MaintenanceActionType.OPEN_URL -> { ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "") }
					MaintenanceDialog.MaintenanceActionType.EXIT -> { ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "") }
					else -> { ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "") }
				}

				listener.onAuthV4Maintenance(resultApi, null)
			}

		})

		dialog.show()
	}

	override fun onDestroy(activity: Activity) {
		// The dialog is dismissed here only while the inherited isCalledFinish flag is false.
		if (!isCalledFinish) {
		    dialog.dismiss()
		}

		super.onDestroy(activity)
	}
}
