/*
 * Shared base for matchmaking calls: subclasses set the URL and method, then call this
 * toCoreRequest, which sends jsonBody as JSON before ProtocolRequest finishes the request. Replies
 * become a MatchMakingResponse, where msgCode 0 marks success.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Logger
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import org.json.JSONObject

open class MatchMaking: ProtocolRequest() {
    var matchId: Int = 0

    internal override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.contentType = com.galvivo.core.Request.ContentType.JSON
        jsonBody.putCI()
        // jsonBody is serialized here, so its entries must be in place before this call.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {

    }

    open class MatchMakingResponse(coreResponse: com.galvivo.core.Response): ProtocolResponse(coreResponse) {
        var msgCode = -1
        var msg: String = ""
        var data: JSONObject? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    msgCode = 0
                    msg = "success"
                    data = contentJSONObject
                } else {
                    // Error bodies supply code and reason; missing fields give -1 and "failed".
                    msgCode = contentJSONObject.optInt("code", -1)
                    msg = contentJSONObject.optString("reason", "failed")
                }
            } catch (ex: Exception) {
                Logger.protocolLog(ex.toString(), Logger.LogType.Warning)
                msgCode = -1
                msg = "[Exception] $ex"
            }
        }

        /**
         * Success is judged by msgCode alone, so an exception during init reads as failure.
         */
        override val isSuccess: Boolean
            get() = msgCode == 0
    }
}
