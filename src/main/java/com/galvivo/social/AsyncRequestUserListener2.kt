/*
 * Same adaptation as the user listener. It puts the error code, message and sub-path into a JSON
 * object and asks getJSONFromProfileHive to attach profiles under "user". The result goes
 * unchanged to the wrapped listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestUserListener2(private val subPath : String, private val listener: SocialHive.AsyncRequestListener) :
    SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        var returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)
            returnValue.put("type", subPath)
            // Reassignment happens only if the helper returns. On an exception, the object from
            // the lines above is what the catch block modifies.
            returnValue = SocialHiveImpl.getJSONFromProfileHive("user", returnValue, profileList)

        } catch (e: Exception) {
            e.printStackTrace()

            // The JSON reports 1201 while the result object given to the listener stays as
            // received.
            returnValue.put("error_code", 1201)
            returnValue.put("error_msg", "json parse error")
            returnValue.put("type", subPath)
        }

        listener.onComplete(result, returnValue )
    }

}
