/*
 * Sends a POST that adds a like to one chat message, then wraps the server reply. Callers set
 * gameIndex, channelId and messageId before toCoreRequest builds the URL and body. toResponse
 * assigns response, and reading response before that throws because the property is lateinit.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

class AddLike internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    var channelId = ""
    var messageId = ""

    lateinit var response: AddLikeResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_playerId)
    }

    override fun toCoreRequest(): Request {
        // With gameIndex 3, channelId "c1" and messageId "m9", the path after the like base is
        // "/3/channels/c1/messages/m9". If the fields are left unset, the path is
        // "/-1/channels//messages/".
        coreRequest.url = UrlManager.HiveChatPlugin.like + "/" + gameIndex + "/channels/" + channelId + "/messages/" + messageId
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddLikeResponse(coreResponse)
    }

    class AddLikeResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }

}
