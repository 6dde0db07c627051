/*
 * Base for the Mercury requests. Subclasses fill jsonBody when they are constructed and set
 * coreRequest.url, and toCoreRequest here finishes the body. MercuryResponse judges a reply by its
 * "error" field, and PromotionV1Response judges it by "result_code".
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Mercury : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        // putCI runs at send time, after all the subclass keys are in place, just before the JSON
        // becomes the body bytes.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Override This
    }

    open class MercuryResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed or parsing threw, so isSuccess is false; for example,
         * {"error":0} gives true and {"error":3} gives false.
         */
        var error: Int = -1
        var errormsg: String? = null

        override val isSuccess get() = (error == 0)

        init {
            try {
                if (coreResponse.isSuccess) {
                    error = contentJSONObject.getInt("error")
                    errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                error = -1
                errormsg = "[Exception] ${e.message}"
            }
        }
    }

    open class PromotionV1Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var result_code: Int = -1
        var result_message: String? = null

        /**
         * Only 200 counts as success; a failed transport or parse leaves -1.
         */
        override val isSuccess get() = (result_code == 200)

        init {
            try {
                if (coreResponse.isSuccess) {
                    result_code = contentJSONObject.getInt("result_code")
                    result_message = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                result_code = -1
                result_message = "[Exception] ${e.message}"
            }
        }
    }
}
