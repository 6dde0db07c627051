/*
 * Builds a chat abuse report as a POST with a JSON body. The channel, message, reportee, reporter
 * and reason keys go into the body, and the game index goes into the URL path. The reply is parsed
 * as a ChatResponse, so it succeeds only when code is 0.
 */
package com.galvivo.protocol.chat

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager

internal class ReportMessage : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_channelId)
        jsonBody.put(HiveKeys.KEY_messageId)
        jsonBody.put(HiveKeys.KEY_reporteePlayerId)
        jsonBody.put(HiveKeys.KEY_reporterPlayerId)
        jsonBody.put(HiveKeys.KEY_reasonType)
        jsonBody.put(HiveKeys.KEY_reasonDetail)
    }

    /**
     * This must be set before toCoreRequest is called. Left at -1, the path becomes
     * "<channel>/-1/reports/abuse".
     */
    var gameIndex = -1

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.HiveChat.channel + "/${this.gameIndex}/reports/abuse"
        this.coreRequest.method = Request.MethodType.POST
        this.coreRequest.contentType = Request.ContentType.JSON
        // The body is serialized at this point, so any change to jsonBody after toCoreRequest has
        // no effect on the request.
        this.coreRequest.body = this.jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    lateinit var response: ReportMessageResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = ReportMessageResponse(coreResponse)
    }

    internal class ReportMessageResponse(coreResponse: Response) : ChatResponse(coreResponse)
}
