/*
 * Base class for friend-API calls: a subclass sets coreRequest.url, then this toCoreRequest adds
 * the putCI fields to jsonBody, sets a JSON Accept header and text/plain content type, and stores
 * the body bytes before ProtocolRequest finishes. The shared response type makes success depend on
 * the body's error_code, not on the transport result alone.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialFriendApi : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.header.put("Accept", Request.ContentType.JSON.value)
        coreRequest.contentType = Request.ContentType.TEXT_PLAIN
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class SocialFriendApiResponse : ProtocolResponse {
        /**
         * Stays -1 when the transport failed, so isSuccess is false unless the body explicitly
         * says 0.
         */
        var errorCode: Int = -1
        var errorMsg: String = ""

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if(coreResponse.isSuccess) {
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }

        }

        override val isSuccess: Boolean get() {
            return (errorCode == 0)
        }
    }
}
