/*
 * Builds a GET request that lists the chat channels of one game and reads the reply into an
 * optional content array and page object. Callers set gameIndex and queryString before
 * toCoreRequest. toResponse then stores a GetChannelsResponse, which reads the "data" object only
 * when the response reports success.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray
import org.json.JSONObject

internal class GetChannels : ProtocolRequest() {

    /**
     * (Optional)
     * Default : -1
     */
    var gameIndex: Int = -1
    var queryString: String = ""
    lateinit var response: GetChannelsResponse
        private set


    override fun toCoreRequest(): Request {
        // With gameIndex 3 the path ends in "/3/channels". The default -1 gives "/-1/channels".
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels"

        // An empty queryString adds nothing, so no bare "?" is appended. A non-empty one is
        // appended unencoded.
        if (queryString.length > 0) {
            coreRequest.url += ("?" + queryString)
        }

        coreRequest.method = Request.MethodType.GET

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // response is lateinit, so reading it before toResponse has run throws.
        response = GetChannelsResponse(coreResponse)
    }

    class GetChannelsResponse(coreResponse: Response): ChatResponse(coreResponse) {

        var contentJsonArray: JSONArray? = null
        var pageJsonObject: JSONObject? = null


        init {
            var contentJsonObject: JSONObject?
            try {
                if (coreResponse.isSuccess) {
                    // If the call failed, or "data" is absent or not an object, both fields stay
                    // null.
                    contentJsonObject = contentJSONObject.optJSONObject("data")
                    if (contentJsonObject != null) {
                        contentJsonArray = contentJsonObject.optJSONArray("content")
                        pageJsonObject = contentJsonObject.optJSONObject("page")
                    }
                }
            } catch (ex: Exception) {
                Logger.protocolLog(ex.toString(), Logger.LogType.Warning)
                resultMessage = "[Exception] " + ex
            }

        }
    }
}
