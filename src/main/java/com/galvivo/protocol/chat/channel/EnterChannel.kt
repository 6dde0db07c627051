/*
 * Sends a POST that enters a chat channel, with a JSON body holding the playerId and password
 * keys, and wraps the reply in response. gameIndex and channelId must be set before toCoreRequest,
 * because both are read only when the URL is built.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class EnterChannel internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    var channelId = "empty"

    lateinit var response: EnterChannelResponse
        private set

    init {
        jsonBody.apply {
            put(HiveKeys.KEY_playerId)
            put(HiveKeys.KEY_password)
        }
    }

    override fun toCoreRequest(): Request {
        // gameIndex 2 and channelId "lobby" give the channel base plus "/2/channels/lobby/enter".
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels/" + channelId + "/enter"
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base response handling runs first, and only then is response assigned. Reading
        // response before this point throws.
        super.toResponse(coreResponse)
        response = EnterChannelResponse(coreResponse)
    }

    class EnterChannelResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }

}
