/*
 * Base for user-engagement protocol requests. toCoreRequest runs putCI on jsonBody and then writes
 * it as UTF-8 bytes into the core request body before ProtocolRequest finishes the request.
 * Subclasses set the URL and content type before calling it. UserEngagementResponse reads code and
 * msg from the reply and counts only code 100 as success.
 */
package com.galvivo.protocol.userengagement

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class UserEngagement: ProtocolRequest() {

// =================================================================================
// Request
// =================================================================================

    override fun toCoreRequest(): Request {
        // putCI must run before the toString below, or its fields would be missing from the sent
        // body.
        jsonBody.putCI()
        coreRequest.apply {
            body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        }
        return super.toCoreRequest()
    }

// =================================================================================
// Response
// =================================================================================

    override fun toResponse(coreResponse: Response) {
    }

// =================================================================================
// ProtocolResponse
// =================================================================================

    open class UserEngagementResponse(coreResponse: Response): ProtocolResponse(coreResponse) {

        /**
         * The default of 501 keeps the response failed when the transport failed or parsing threw.
         */
        var code: Int = 501
        var msg: String = ""
        override val isSuccess: Boolean
            get() = (code == 100)

        init {
            // Here the try also wraps the transport check, and a missing or non-integer "code"
            // makes getInt throw into the catch.
            try {
                if (coreResponse.isSuccess) {
                    code = contentJSONObject.getInt("code")
                    msg = contentJSONObject.optString("msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // Resetting code makes isSuccess false even if getInt had already stored 100.
                code = 501
                msg = "[Exception] $e"
            }
        }
    }
}
