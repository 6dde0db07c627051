/*
 * Base for the push endpoints. Subclasses fill jsonBody and set the URL, then call this
 * toCoreRequest, which calls putCI and serializes the body. PushResponse turns the reply's errno
 * into isSuccess.
 */
package com.galvivo.protocol.push

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Push : ProtocolRequest() {

    open class PushResponse : ProtocolResponse {

        /**
         * Starts at -1, so a failed transport or an unparsed reply counts as failure.
         */
        var errno = -1
        var error = ""

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if (coreResponse.isSuccess) {
                    errno = this.contentJSONObject.getInt("errno")
                    error = this.contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }

        }

        override val isSuccess: Boolean
            get() = errno == 0
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        // The body is fixed here, so anything put into jsonBody after this call is not sent.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it and then build their own response.
     */
    override fun toResponse(coreResponse: Response) {

    }
}
