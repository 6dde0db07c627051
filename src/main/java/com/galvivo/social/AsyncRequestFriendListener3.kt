/*
 * Wraps a profile callback for an async request. It records the error code, message and sub-path
 * as "type", has getJSONFromProfileHive attach the profile list under the "friend" label, and
 * forwards the JSON with the unmodified result.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestFriendListener3(private val subPath : String, private val listener: SocialHive.AsyncRequestListener) :
    SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)
            returnValue.put("type", subPath)

            // Reassigned from the helper. If the helper throws, the catch block works on the
            // object that already holds the three fields above.
            returnValue = SocialHiveImpl.getJSONFromProfileHive("friend", returnValue, profileList)
        } catch (e: Exception) {
            e.printStackTrace()

            // Sets 1201 in the JSON only; listener.onComplete still gets the original result.
            returnValue.put("error_code", 1201)
            returnValue.put("error_msg", "json parse error")
            returnValue.put("type", subPath)
        }

        listener.onComplete(result, returnValue )
    }

}
