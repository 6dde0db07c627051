/*
 * Ties the inquiry view to an activity's lifecycle. onCreate builds and shows the view with a
 * dismiss listener that finishes the activity. Back presses go to the view, and onDestroy closes
 * it unless isCalledFinish is set. onCreate must run first, because reading the lateinit view
 * field before it is assigned throws.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.ui.OnActivityLifecycle

internal class InquiryLifecycle(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
) : OnActivityLifecycle() {
    lateinit var authV4SocialDialog: AuthV4SocialView
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4SocialDialog =
            AuthV4SocialView(
                activity,
                AuthV4SocialView.DialogType.INQUIRY,
                InquiryDismissListener(fApiName, listener, activity)
            )
        authV4SocialDialog.show()
    }

    override fun onBackPressed(): Boolean {
        return authV4SocialDialog.onBackPressed()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) authV4SocialDialog.dismiss()
        super.onDestroy(activity)
    }
}
