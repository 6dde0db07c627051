/*
 * Shows the login dialog inside a UI activity and passes back presses to it. onCreate creates and
 * shows the dialog, with a listener that carries the API name, login listener, activity and
 * intent. onBackPressed and onDestroy both read socialDialog, so they depend on onCreate having
 * run first.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 *  Account Login Activity lifecycle
 */
internal class AccountLoginActivityLifecycle(private val fApiName: String,
                                             private val listener: AuthLoginListener,
                                             private val intent: Intent) : OnActivityLifecycle() {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.loginHive(activity, SocialHiveImpl.getAuthDialogClear(), AccountLoginDialogListener(fApiName, listener, activity, intent))
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish is false.
        if(!isCalledFinish) {
            socialDialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
