/*
 * Shows maintenance notices one after another, each in its own activity. onCreate builds a dialog
 * for the entry at index. When that dialog is dismissed without a button, the activity finishes
 * and a runnable for index+1 is posted to the main looper. The outer listener hears a plain
 * dismiss only after the last entry, but it hears a button dismiss at once, and that ends the
 * chain.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

// 점검 정보 목록의 index 번째 항목을 다이얼로그로 표시하는 Activity 생명주기
class MaintenanceLifecycle(
    private val maintenanceInfoList:ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener): OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // index must be within the list's bounds; otherwise this lookup throws
        // IndexOutOfBoundsException.
        val maintenanceModel = AuthV4Impl.getMaintenanceModel(
            maintenanceInfoList[index], "", MaintenanceDialog.MaintenanceDialogType.DEFAULT
        )

        val maintenanceListener = object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                activity.finish()
                // With three entries and index 1, 3 > 2, so entry 2 is queued; at index 2, 3 > 3
                // fails, so the outer listener is called.
                if (maintenanceInfoList.size > index+1) {
                    // 다음 알림창 재생성을 위해 메시지 큐에 보냄
                    AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(index+1, maintenanceInfoList, listener))
                } else {
                    listener.onDismiss(dialog)
                }
            }

            override fun onDismissWithButtonAction(
                dialog: DialogInterface,
                buttonAction: MaintenanceDialog.MaintenanceActionType
            ) {
                activity.finish()
                listener.onDismissWithButtonAction(dialog, buttonAction)
            }
        }

        dialog = MaintenanceDialog(activity, maintenanceModel, maintenanceListener)
        dialog.show()

        AuthV4Impl.requestNoticePopupSettleBill(maintenanceInfoList[index].type)
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onConfigurationChanged(
        activity: Activity,
        newConfig: Configuration
    ) {
        super.onConfigurationChanged(activity, newConfig)
        // Forwards the configuration change to the open dialog, which onCreate must already have
        // assigned.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    lateinit var dialog: MaintenanceDialog
}
