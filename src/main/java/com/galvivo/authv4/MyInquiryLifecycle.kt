/*
 * Shows the my-inquiry social dialog for the life of the hosting activity. onCreate builds and
 * shows the dialog, back presses go to it, and onDestroy dismisses it unless finish was already
 * called.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.ui.OnActivityLifecycle

internal class MyInquiryLifecycle(val apiName: String, val listener: AuthV4.AuthV4ShowMyInquiryListener) : OnActivityLifecycle() {

    /**
     * Set only in onCreate, so a back press or onDestroy before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var authV4SocialDialog: AuthV4SocialView

    override fun onBackPressed(): Boolean {
        return authV4SocialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4SocialDialog = AuthV4SocialView(
            activity,
            AuthV4SocialView.DialogType.MYINQUIRY,
            MyInquiryDismissListener(apiName, listener, activity)
        )
        authV4SocialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4SocialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
