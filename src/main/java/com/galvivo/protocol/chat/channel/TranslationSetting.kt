/*
 * Posts a translation setting for one game's chat. On construction, the init block calls put on
 * jsonBody for the playerId, channelId and enabled keys. toCoreRequest serializes jsonBody into a
 * UTF-8 JSON POST body, and the reply maps to a bare ChatResponse.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse

internal class TranslationSetting : ProtocolRequest() {

    /**
     * (Optional)
     * Default : -1
     */
    var gameIndex: Int = -1

    lateinit var response: TranslationSettingResponse
        private set

    init {
        jsonBody.apply {
            put(HiveKeys.KEY_playerId)
            put(HiveKeys.KEY_channelId)
            put(HiveKeys.KEY_enabled)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/translation"
        coreRequest.method = Request.MethodType.POST
        coreRequest.contentType = Request.ContentType.JSON
        // The body is serialized at this point, so changes made to jsonBody after toCoreRequest do
        // not reach the request.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // response is lateinit, so it is readable only after toResponse has run.
        response = TranslationSettingResponse(coreResponse)
    }

    class TranslationSettingResponse(coreResponse: Response) : ChatResponse(coreResponse) {

    }
}
