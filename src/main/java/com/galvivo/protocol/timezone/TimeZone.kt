/*
 * Base for timezone protocol requests. Its toCoreRequest writes the shared jsonBody as UTF-8 bytes
 * into the core request body before ProtocolRequest completes the request, and subclasses set
 * their URL first and then call it. Its toResponse does nothing, so subclasses do their own
 * parsing. ProvisionResponse reads result_code and result_message from the reply content, and
 * success means result_code is exactly 0.
 */
package com.galvivo.protocol.timezone

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class TimeZone: ProtocolRequest() {

// =================================================================================
// Request
// =================================================================================

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            // The body is a snapshot of jsonBody taken at this call, so fields added to jsonBody
            // afterwards are not sent.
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

    open class ProvisionResponse(coreResponse: Response): ProtocolResponse(coreResponse) {

        /**
         * The default of -1 marks the reply as failed when the transport failed or parsing threw.
         */
        var resultCode: Int = -1
        var resultMessge: String = ""
        override val isSuccess: Boolean
            get() = (resultCode == 0)

        init {
            // A failed transport skips parsing entirely, leaving resultCode at -1 and resultMessge
            // empty.
            if (coreResponse.isSuccess) {
                try {
                    // getInt throws when result_code is missing or not an integer, and the catch
                    // below handles that.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessge = contentJSONObject.optString("result_message")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // The code is reset explicitly so any exception, even after getInt succeeded,
                    // makes isSuccess false.
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }
    }
}
