/*
 * Sends a POST that leaves a chat channel, then wraps the reply. The body carries only the
 * playerId key, put once at construction, while gameIndex and channelId go into the URL.
 * toResponse fills response, which throws if read earlier.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class ExitChannel internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    var channelId = "empty"

    lateinit var response: ExitChannelResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_playerId)
    }

    override fun toCoreRequest(): Request {
        // This is the same path as EnterChannel but ending in "/exit", for example
        // "/2/channels/lobby/exit".
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels/" + channelId + "/exit"
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ExitChannelResponse(coreResponse)
    }

    class ExitChannelResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }

}
