/*
 * Activity lifecycle hook that shows one dialog inside the host activity and ties its teardown to
 * that activity. onCreate wraps both optional listeners in one SocialDialogDataListener. It then
 * builds an AuthSocialView for MYINQUIRY and INQUIRY types, or a SocialDialog loading url for
 * every other type. Only one of the two fields is ever set, and url is unused in the inquiry case.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle

internal class InternalShowHiveDialogLifecycle(private val hiveDialogType: SocialHive.HiveDialogType, private val url: String, private val additionalInfo: String?,
                                                      private val resultListener: SocialHive.ShowHiveDialogListener?, private val dataListener: SocialHive.ShowHiveDialogDataListener?) : OnActivityLifecycle()
{
    var dialog: SocialDialog? = null
    var authSocialView: AuthSocialView? = null

    override fun onBackPressed(): Boolean {
        // Back presses go to whichever view exists, and the result is true when neither has been
        // created yet.
        return dialog?.onBackPressed() ?: authSocialView?.onBackPressed() ?: true
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val dialogListener = SocialDialogDataListener(resultListener, dataListener, activity)
        if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY || hiveDialogType == SocialHive.HiveDialogType.INQUIRY) {
            authSocialView = AuthSocialView(activity, hiveDialogType.value, "", dialogListener)
            authSocialView!!.show()
        } else {
            dialog = SocialDialog(activity, url, hiveDialogType, additionalInfo, true, dialogListener)
            dialog!!.show()
        }
    }

    override fun onDestroy(activity: Activity) {
        // Dismissal happens here only when isCalledFinish is false.
        if (!isCalledFinish) {
            dialog?.dismiss()
            authSocialView?.dismiss()
        }
        super.onDestroy(activity)
    }
}
