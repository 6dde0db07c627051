/*
 * Builds a GET request for the messages of one channel in a game, using the channelV2 base URL,
 * and parses the paging cursors from the reply. Callers set gameIndex, channelId and the optional
 * queryString before toCoreRequest. toResponse then stores a MessageListResponse. Its fields keep
 * their empty or false defaults unless the response succeeded and carried a "data" object.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.optStringOrNull
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray
import org.json.JSONObject

internal class MessageList : ProtocolRequest() {

    /**
     * (Optional)
     * Default : -1
     */
    var gameIndex: Int = -1

    var channelId: String = "empty"

    var queryString: String = ""

    lateinit var response: MessageListResponse
        private set

    override fun toCoreRequest(): Request {
        // channelId is inserted unencoded. With gameIndex 5 and channelId "abc", the path ends in
        // "/5/channels/abc/messages".
        coreRequest.url = UrlManager.HiveChat.channelV2 + "/" + gameIndex + "/channels/" + channelId + "/messages"

        // The query is appended only when it is non-empty, so the URL never ends in a bare "?".
        if (queryString.length > 0) {
            coreRequest.url = coreRequest.url + "?" + queryString
        }

        coreRequest.method = Request.MethodType.GET

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = MessageListResponse(coreResponse)
    }

    class MessageListResponse(coreResponse: Response): ChatResponse(coreResponse) {
        var contentJsonArray: JSONArray? = null
        /**
         * The cursors default to "" rather than null, and a missing or null cursor in the reply
         * also becomes "". Callers should therefore test for an empty string.
         */
        var nextMessageId: String = ""
        var prevMessageId: String = ""
        var hasNext: Boolean = false
        var hasPrev: Boolean = false

        init {
            try {
                if (coreResponse.isSuccess) {
                    val contentJsonObject: JSONObject? = contentJSONObject.optJSONObject("data")
                    if (contentJsonObject != null) {
                        // optBoolean returns false when the key is absent or not a boolean, so a
                        // missing flag reads as "no further page".
                        hasNext = contentJsonObject.optBoolean("hasNext")
                        nextMessageId = contentJsonObject.optStringOrNull("nextMessageId") ?: ""
                        hasPrev = contentJsonObject.optBoolean("hasPrev")
                        prevMessageId = contentJsonObject.optStringOrNull("prevMessageId") ?: ""
                        contentJsonArray = contentJsonObject.optJSONArray("content")
                    }
                }
            } catch (ex: Exception) {
                Logger.protocolLog(ex.toString(), Logger.LogType.Warning)
                resultMessage = "[Exception] " + ex
            }
        }
    }
}
