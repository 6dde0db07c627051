/*
 * Shows the Hive logout dialog when the host activity is created; InvalidSessionDataListener,
 * bound to that activity, handles the result and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

/**
 * 내부 로그인 응답의 세션이 유효하지 않을 때 Hive 로그아웃 안내 다이얼로그를 보여준다.
 */
class InvalidSessionLifecycle(
    private val login: Login,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The dialog is a local value, not a field, so this class never dismisses it on destroy.
        val dialog = SocialDialog.logoutHive(
            activity,
            InvalidSessionDataListener(login, activity, fApiName, listener)
        )
        dialog.show()
    }
}
