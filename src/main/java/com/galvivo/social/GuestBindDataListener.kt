/*
 * Tags guest-bind dialog data with type "guest/bind", passes it through getSocialDialogResultJson
 * to the peppermint listener and clears the auth-hub progress flag afterward. No activity is
 * finished here.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class GuestBindDataListener(private val listener : SocialHive.ShowPeppermintDialogListener) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        try {
            // A null payload skips tagging; the null is still handed to getSocialDialogResultJson.
            jsonData?.put("type", "guest/bind")
        } catch (e : Exception){
            e.printStackTrace()
        }

        listener.onPeppermintDialog(result, SocialHiveImpl.getSocialDialogResultJson(result, jsonData))
        SocialHiveImpl.isAuthHubInProgress = false
    }
}
