/*
 * Sends a DELETE for one chat channel and wraps the reply. No body or content type is set, so
 * gameIndex and channelId in the URL are the only inputs.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class DeleteChannel internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    /**
     * If channelId is left unset, the literal "empty" is sent as the channel segment, giving for
     * example "/-1/channels/empty".
     */
    var channelId = "empty"

    lateinit var response: DeleteChannelResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels/" + channelId
        coreRequest.method = Request.MethodType.DELETE
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeleteChannelResponse(coreResponse)
    }

    class DeleteChannelResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }

}
