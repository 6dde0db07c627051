/*
 * Relays one async-request listener into another and reshapes the payload on the way. It keeps the
 * error code, message and sub-path, and copies only the "messages" array from the incoming
 * response. The reshaped object and the original result go to the wrapped listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class AsyncRequestMessagesListener(private val subPath:String, private val listener : SocialHive.AsyncRequestListener)  :SocialHive.AsyncRequestListener{
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        val returnValue = JSONObject() ;

        try {
            returnValue.put("error_code", result.errorCode)
            returnValue.put("error_msg", result.errorMessage)

            returnValue.put("type", subPath)

            // With a null response the reply has no "messages" key at all, rather than an empty
            // array.
            if(responseJsonData != null) {
                // getJSONArray throws when "messages" is absent or not an array. For example, a
                // response of {"messages":"x"} lands in the catch block and yields error_code
                // 1201.
                returnValue.put("messages", responseJsonData.getJSONArray("messages"))
            }

        } catch (e: Exception) {
            e.printStackTrace()

            returnValue.put("error_code", 1201)

            returnValue.put("error_msg", "json parse error")

            returnValue.put("type", subPath)

        }

        listener.onComplete(result, returnValue )
    }
}
