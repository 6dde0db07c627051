/*
 * Base for analytics calls. It turns the shared JSON body into a gzip-compressed JSON request with
 * matching encoding headers. It also supplies a response type that reads a success flag and a
 * message from the reply. Subclasses set the URL and then call this toCoreRequest, which ends by
 * delegating to ProtocolRequest.
 */
package com.galvivo.protocol.analytics

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

@Suppress("unused")
open class Analytics: ProtocolRequest() {
    open class AnalyticsResponse: ProtocolResponse {
        /**
         * Fields are read only for a successful core response. These assignments are kept because
         * the property initializers below run before this constructor body.
         */
        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if (coreResponse.isSuccess) {
                    success = contentJSONObject.optBoolean("success", false)
                    // A message that is not a string becomes null through the safe cast.
                    message = contentJSONObject.opt("message") as? String
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                success = false
                message = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = success
        var message: String? = null
        var success = false
    }

    override fun toCoreRequest(): Request {
        coreRequest.sendObserver = false
        coreRequest.printNetworkLog = false
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.header["Accept-Encoding"] = Request.ContentType.GZIP.value
        coreRequest.header["Content-Encoding"] = Request.ContentType.GZIP.value

        // Use CI for analytics
        jsonBody.putCI()

        // If compression throws, a warning is logged and the body is left as it was before this
        // call.
        runCatching {
            Crypto.gzip(jsonBody.toString())
        }.onSuccess {
            coreRequest.body = it
        }.onFailure {
            Logger.w("HiveProtocol", "[HiveProtocol - Analytics] gzip is failed.\nThrowable: ${it.message}")
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}
}
