/*
 * When its activity is created, shows the SocialDialog logout dialog. Its LogoutHiveDialogListener
 * finishes this same activity and reports the cancelled login.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class LogoutHiveLifecycle(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        SocialDialog.logoutHive(activity,
            LogoutHiveDialogListener(activity, fApiName, listener)
        ).show()
    }
}
