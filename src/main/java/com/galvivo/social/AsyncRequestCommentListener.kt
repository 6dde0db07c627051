/*
 * Turns a profile callback into an async-request reply. It builds a JSON object holding the
 * result's error code and message, the sub-path as "type" and the "comment" text taken from the
 * request data. It then passes that object, with the unchanged result, to the wrapped listener;
 * the profile list is not used.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestCommentListener(private val subPath: String,
                                  private val jsonData: JSONObject,
                                  private val listener: SocialHive.AsyncRequestListener) : SocialHive.ProfileListener {
    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) {
        val returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)

            returnValue.put("type", subPath)

            // optString gives an empty string when the request data has no "comment" key, so the
            // reply always carries the key on success.
            returnValue.put("comment", jsonData.optString("comment"))

        }catch (e:java.lang.Exception) {
            e.printStackTrace()

            // Overwrites the error fields already written with 1201, but the listener below still
            // receives the original result object.
            returnValue.put("error_code", 1201)

            returnValue.put("error_msg", "json parse error")

            returnValue.put("type", subPath)

        }

        listener.onComplete(result, returnValue );
    }
}
