/*
 * Sends a DELETE that removes a player's like from one message, with every identifier carried in
 * the URL path. The response class adds nothing to ChatResponse, so the outcome is read only from
 * the inherited fields.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

internal class RemoveLike: ProtocolRequest() {

    var gameIndex: Int = -1

    var channelId: String = ""

    var messageId: String = ""

    var playerId: String = ""

    lateinit var response: RemoveLikeResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_playerId)
    }

    override fun toCoreRequest(): Request {
        // The path segments run gameIndex, channelId, messageId, playerId. An empty ID leaves an
        // empty segment, such as "/channels//messages".
        coreRequest.url = UrlManager.HiveChatPlugin.like + "/" + gameIndex + "/channels/" + channelId + "/messages/" + messageId + "/players/" + playerId
        coreRequest.method = Request.MethodType.DELETE

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // response stays unset until this point, so reading it earlier throws.
        response = RemoveLikeResponse(coreResponse)
    }

    class RemoveLikeResponse(coreResponse: Response): ChatResponse(coreResponse) {

    }
}
