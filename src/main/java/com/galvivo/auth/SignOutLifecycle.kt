/*
 * Shows the sign-out social dialog for the lifetime of a host activity. onCreate builds and shows
 * it with a SignOutListener that carries fApiName and the logout listener, back presses are passed
 * to the dialog, and destruction dismisses it unless isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class SignOutLifecycle(
        private val fApiName: String,
        private val listener: AuthDataInterface.AuthLogoutListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; because it is lateinit, calling onBackPressed or onDestroy before
     * that throws.
     */
    lateinit var socialDialog: SocialDialog


    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.logoutHive(activity, SignOutListener(activity, fApiName, listener))
        socialDialog.show()
    }

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
