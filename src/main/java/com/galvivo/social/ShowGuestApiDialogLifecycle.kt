/*
 * Shows a SocialDialog for a fixed URL inside an activity, driven by the activity's lifecycle
 * callbacks. onCreate builds the dialog with a wrapper listener, and back presses are passed on to
 * the dialog. When the dialog reports a result, the wrapper reshapes its JSON with
 * SocialHiveImpl.getSocialDialogResultJson, passes it to the caller's listener and then finishes
 * the activity.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class ShowGuestApiDialogLifecycle(
    private val url: String,
    private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {
    /**
     * The dialog is set only in onCreate. A back press or destroy before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return dialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val dialogListener = object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                listener.onShowHiveDialogWithData(
                    result,
                    SocialHiveImpl.getSocialDialogResultJson(result, jsonData)
                )
                // The activity is finished only after the caller has received the result.
                activity.finish()
            }
        }
        dialog = SocialDialog(activity, url, false, SocialHiveImpl.isClear, dialogListener)
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // When isCalledFinish is false, the activity is going away without the result callback.
        // The dialog is still attached, so it is dismissed here.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
