/*
 * Adapts a profile callback for an async request. It records the error code, message and sub-path,
 * lets getJSONFromProfileHive attach the list under the "users" label, and forwards the JSON with
 * the original result.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestUsersListener(private val subPath : String, private val listener: SocialHive.AsyncRequestListener) :SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
       var returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)

            returnValue.put("type", subPath)

            // Uses "users" where the other adapters use "user" or "friend"; the returned object
            // replaces returnValue only when the helper does not throw.
            returnValue = SocialHiveImpl.getJSONFromProfileHive("users", returnValue, profileList)

        }catch (e:Exception) {
            e.printStackTrace()

            // Only the JSON carries 1201; onComplete still receives the incoming result.
            returnValue.put("error_code", 1201)

            returnValue.put("error_msg", "json parse error")

            returnValue.put("type", subPath)

        }

        listener.onComplete(result, returnValue );
    }

}
