/*
 * Fetches the member list of one chat channel with a GET to ".../channels/{channelId}/members" and
 * exposes it as a JSON array. The request has no body, and the response class reads data.members
 * only when the core response reports success.
 */
package com.galvivo.protocol.chat.channel

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatResponse
import org.json.JSONArray

class GetChannelMembers internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    var channelId = "empty"

    lateinit var response: GetChannelMembersResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels/" + channelId + "/members"
        coreRequest.method = Request.MethodType.GET
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetChannelMembersResponse(coreResponse)
    }

    class GetChannelMembersResponse(coreResponse: Response) : ChatResponse(coreResponse) {
        /**
         * This stays null if the request failed, "data" is absent or not an object, or "members"
         * is absent or not an array. An empty array from the server stays an empty array, not
         * null.
         */
        var membersJsonArray : JSONArray? = null
        init {
            try {
                if (coreResponse.isSuccess) {
                    val dataJsonObject = contentJSONObject.optJSONObject("data")
                    if (dataJsonObject != null) {
                        membersJsonArray = dataJsonObject.optJSONArray("members")
                    }
                }

            }  catch (e: java.lang.Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                this.resultMessage = "[Exception] $e"
            }
        }
    }

}
