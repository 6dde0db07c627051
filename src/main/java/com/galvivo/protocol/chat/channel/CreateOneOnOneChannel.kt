/*
 * Sends a POST that creates a one-on-one chat channel between playerId and otherPlayerId, then
 * wraps the reply. The body keys are put once at construction, gameIndex is read when the URL is
 * built, and response exists only after toResponse has run.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class CreateOneOnOneChannel internal constructor() : ProtocolRequest() {

    var gameIndex = -1

    lateinit var response: CreateOneOnOneChannelResponse
        private set

    init {
        // These five keys, including chatHistoryAllowed, are put with no value given here. The
        // body is serialized as-is by toCoreRequest.
        jsonBody.apply {
            put(HiveKeys.KEY_channelId)
            put(HiveKeys.KEY_channelName)
            put(HiveKeys.KEY_playerId)
            put(HiveKeys.KEY_otherPlayerId)
            put(HiveKeys.KEY_chatHistoryAllowed)
        }
    }

    override fun toCoreRequest(): Request {
        // gameIndex 5 gives the channel base plus "/5/channel/1on1", which differs from
        // CreateChannel only by the "/1on1" suffix.
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channel/1on1"
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CreateOneOnOneChannelResponse(coreResponse)
    }

    class CreateOneOnOneChannelResponse(coreResponse: Response) : ChatResponse(coreResponse) {
    }

}
