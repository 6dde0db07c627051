/*
 * Holds the shared base for promotion calls. On the request side, the JSON body gets its user
 * object merged with the common identifiers and is written as UTF-8 bytes. On the response side,
 * result_code and result_message are parsed. Subclasses set their URL, call this toCoreRequest,
 * then build a PromotionV2Response subclass in toResponse. That subclass's init runs after this
 * one and can check isSuccess.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONObject

open class PromotionV2: ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // Attach the common identifiers to the user object, creating it if absent
        if (jsonBody.has(HiveKeys.KEY_user.value)) {
            // If the user value is present but not a JSON object, optJSONObject returns null and
            // the body is left as it was.
            jsonBody.optJSONObject(HiveKeys.KEY_user.value)?.putCI()?.run {
                jsonBody.put(HiveKeys.KEY_user, this)
            }
        }else {
            val ci = JSONObject().putCI()
            jsonBody.put(HiveKeys.KEY_user, ci)
        }
        // The body is serialized only here, so any jsonBody change must happen before this call.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    /**
     * Left empty so that each subclass builds its own typed response.
     */
    override fun toResponse(coreResponse: Response) { }

    open class PromotionV2Response(coreResponse: Response) : ProtocolResponse(coreResponse){
        var resultCode = -1
        var resultMessage = ""

        /**
         * Only exactly 200 counts as success; for example 201 or the default -1 is a failure.
         */
        override val isSuccess get() = resultCode == 200

        init {
            try {
                // If the transport failed, resultCode stays -1 and resultMessage stays empty.
                if (coreResponse.isSuccess) {
                    // getInt throws when result_code is missing or not numeric, which sends
                    // control to the catch and resets the code to -1.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

    }
}
