/*
 * Shows the blacklist maintenance dialog for as long as the host activity lives. onCreate builds
 * the dialog, with a BlacklistDismissListener bound to that activity, and shows it. The later
 * callbacks work on that same dialog field.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.protocol.logincenter.Login
import com.galvivo.ui.OnActivityLifecycle

/**
 * 차단 유저 안내 다이얼로그를 Activity 생명주기에 맞춰 보여준다.
 */
class BlacklistMaintenanceLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val login: Login,
    private val uid: String,
    private val did: String?,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate. onDestroy and onConfigurationChanged read it, so if either runs
     * before onCreate, the lateinit access throws.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(
            activity,
            maintenanceModel,
            BlacklistDismissListener(login, uid, did, activity, logMsg, fApiName, listener)
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when the base class's isCalledFinish flag is false.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // 설정 변경을 다이얼로그에 전달한다.
        dialog.onConfigurationChanged(activity, newConfig)
    }
}
