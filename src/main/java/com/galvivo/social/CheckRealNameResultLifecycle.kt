/*
 * Shows a CheckNamePopupDialog, wired to CheckRealNameOnCreate, when the host activity is created,
 * and cancels it on destroy. The popup is a lateinit field, so onDestroy depends on onCreate
 * having run first.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class CheckRealNameResultLifecycle(
    private val dialog: SocialDialog,
    private val optionJsonData: JSONObject
) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        checkNamePopupDialog = CheckNamePopupDialog(
            activity,
            CheckRealNameOnCreate(dialog, activity, optionJsonData)
        )

        checkNamePopupDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The popup is cancelled only when isCalledFinish is false.
        if (this.isCalledFinish.not()) {
            checkNamePopupDialog.cancel()
        }

        super.onDestroy(activity)
    }

    lateinit var checkNamePopupDialog: CheckNamePopupDialog
}
