/*
 * Shows a LoginCenterSelectDialog while its hosting activity lives. onCreate builds the dialog
 * from the URL, post data and a LoginCenterSelectListener bound to that activity, and onDestroy
 * closes it.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle

class LoginCenterSelectLifecycle(
    private val url: String,
    private val postData: String,
    private val listener: AuthDataInterface.AuthLoginListener,
    private val fApiName: String,
) : OnActivityLifecycle() {
    /**
     * Set only in onCreate, so onDestroy relies on onCreate having run first.
     */
    internal lateinit var dialog: LoginCenterSelectDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = LoginCenterSelectDialog(activity, url, postData, LoginCenterSelectListener(listener, fApiName, activity))
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed here only when the activity is destroyed without finish having
        // been called.
        if (!isCalledFinish) dialog.dismiss()
        super.onDestroy(activity)
    }
}
