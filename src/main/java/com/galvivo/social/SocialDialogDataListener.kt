/*
 * Fans out one dialog result to two optional listeners and then closes the host activity. The
 * result-only listener is called first, then the data listener with the JSON reshaped by
 * getSocialDialogResultJson.
 */
package com.galvivo.social

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class SocialDialogDataListener (private val resultListener : SocialHive.ShowHiveDialogListener?,
                                private val dataListener : SocialHive.ShowHiveDialogDataListener?,
                                private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        resultListener?.onShowHiveDialog(result)

        // The reshaping call is evaluated only when dataListener is non-null.
        dataListener?.onShowHiveDialogWithData(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))

        // Runs even when both listeners are null, so the activity always closes once a result
        // arrives.
        activity.finish()
    }
}
