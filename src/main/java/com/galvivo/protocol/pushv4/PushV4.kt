/*
 * Builds push v4 requests and decodes their answers. Each subclass's toCoreRequest sets its URL
 * and then calls this class's toCoreRequest, which sends jsonBody as a JSON body. Each subclass's
 * toResponse calls this one and then wraps the answer in a PushV4Response subclass, whose code
 * decides success.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * The push v4 API: a JSON body made of the parameters as the caller set them; the player's access
 * token goes along as a header.
 */
open class PushV4 : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        coreRequest.contentType = Request.ContentType.JSON
        // The body is serialized at send time, so anything put into jsonBody before toCoreRequest
        // ends up in it.
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it and then build their own response.
     */
    override fun toResponse(coreResponse: Response) {}

    /**
     * A 200 answer is a success and its body is the data. Otherwise the body tells "code" and
     * "reason".
     */
    open class PushV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var code = -1
        var reason = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    code = 0
                } else {
                    // A failed answer without these keys gives code -1 and reason "failed". One
                    // whose body is {"code":5,"reason":"x"} gives 5 and "x".
                    code = contentJSONObject.optInt("code", -1)
                    reason = contentJSONObject.optString("reason", "failed")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                code = -1
                reason = "[Exception] $e"
            }
        }

        /**
         * Success follows code rather than the HTTP status, so a subclass that sets code to -1
         * while parsing turns a 200 answer into a failure.
         */
        override val isSuccess: Boolean
            get() = code == 0
    }
}
