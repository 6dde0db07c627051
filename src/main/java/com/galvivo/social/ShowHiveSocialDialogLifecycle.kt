/*
 * Shows a social web page for a dialog subpath inside an activity. The page is an AuthSocialView
 * for the two inquiry types and a SocialDialog for every other type. Both views report through one
 * wrapper listener. The wrapper reshapes the JSON with SocialHiveImpl.getSocialDialogResultJson,
 * calls the caller's listener and then finishes the activity. Back presses and dismissal on
 * destroy go to whichever view exists.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthSocialView
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class ShowHiveSocialDialogLifecycle(
    private val subpath: String,
    private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {
    /**
     * At most one of these two views is created, chosen by subpath. Both are null before onCreate.
     */
    var dialog: SocialDialog? = null
    var authSocialView: AuthSocialView? = null

    override fun onBackPressed(): Boolean {
        return if (dialog != null) {
            dialog!!.onBackPressed()
        } else if (authSocialView != null) {
            authSocialView!!.onBackPressed()
        } else {
            // With no view yet, the back press is reported as handled.
            true
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val dialogListener = object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                listener.onShowHiveDialogWithData(
                    result,
                    SocialHiveImpl.getSocialDialogResultJson(result, jsonData)
                )
                activity.finish()
            }
        }

        // Inquiry pages open in AuthSocialView, all others in SocialDialog
        if (subpath == SocialHive.HiveDialogType.MYINQUIRY.value || subpath == SocialHive.HiveDialogType.INQUIRY.value) {
            // AuthSocialView receives the raw subpath, while SocialDialog below receives a full
            // URL built from it.
            authSocialView = AuthSocialView(activity, subpath, dialogListener)
            authSocialView!!.show()
        } else {
            dialog = SocialDialog(
                activity,
                SocialHiveImpl.getUrlWithSubpath(subpath),
                true,
                dialogListener
            )
            dialog!!.show()
        }
    }

    override fun onDestroy(activity: Activity) {
        // When the activity ends without a result callback, any view still showing is dismissed;
        // the null-safe calls cover whichever one was never created.
        if (!isCalledFinish) {
            dialog?.dismiss()
            authSocialView?.dismiss()
        }
        super.onDestroy(activity)
    }
}
