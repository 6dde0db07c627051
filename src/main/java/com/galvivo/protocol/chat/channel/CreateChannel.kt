/*
 * Sends a POST that creates a chat channel, then wraps the server reply. The JSON body keys are
 * put once at construction, and gameIndex is read only when toCoreRequest builds the URL.
 * toResponse must run before response is read, since response is lateinit and is only assigned
 * there.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class CreateChannel internal constructor() : ProtocolRequest() {

    var gameIndex = -1

    lateinit var response: CreateChannelResponse
        private set

    init {
        // Six keys are put here with no value given, and this same jsonBody is serialized
        // unchanged on every toCoreRequest call.
        jsonBody.apply {
            put(HiveKeys.KEY_channelId)
            put(HiveKeys.KEY_playerId)
            put(HiveKeys.KEY_password)
            put(HiveKeys.KEY_channelName)
            put(HiveKeys.KEY_maxMemberCount)
            put(HiveKeys.KEY_type)
        }

    }

    override fun toCoreRequest(): Request {
        // gameIndex 5 gives the channel base plus "/5/channel". If gameIndex is never set, the
        // request goes to "/-1/channel".
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channel"
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CreateChannelResponse(coreResponse)
    }

    class CreateChannelResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }

}
