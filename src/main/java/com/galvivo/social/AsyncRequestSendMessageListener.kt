/*
 * Converts a send-message callback into an async-request reply. It copies the error code, message
 * and sub-path, plus up to four optional fields from the response JSON. The rebuilt object and the
 * unchanged result go to the wrapped listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestSendMessageListener(
    private val subPath: String,
    private val listener: SocialHive.AsyncRequestListener
) :SocialHive.SendMessageListenerEx {

    override fun onSendMessage(result: ResultAPI, responseJson: JSONObject?) {
        val returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)

            returnValue.put("type", subPath)

            if(responseJson != null) {
                // Each field is copied only when has() finds it, so absent keys stay absent in the
                // reply instead of getting defaults.
                if(responseJson.has("uid"))
                    // optString turns a numeric uid into its string form, so the reply always
                    // holds uid as a string.
                    returnValue.put("uid", responseJson.optString("uid"))

                if(responseJson.has("fbid"))
                    returnValue.put("fbid", responseJson.optString("fbid"))

                if(responseJson.has("push_result")) {
                    // optBoolean yields true only for a boolean true or the string "true" in any
                    // case; any other value is stored as false.
                    returnValue.put("push_result", responseJson.optBoolean("push_result"))
                }

                if(responseJson.has("invite_result")) {
                    returnValue.put("invite_result", responseJson.optBoolean("invite_result"))
                }
            }

        } catch (e: Exception) {
                e.printStackTrace()

                // Replaces the code in the JSON only; any fields copied before the failure remain
                // in the object.
                returnValue.put("error_code", 1201)

                returnValue.put("error_msg", "json parse error")

                returnValue.put("type", subPath)

        }

        listener.onComplete(result, returnValue )
    }

}
