/*
 * Fetches one chat channel with a GET, then pulls its info object and member list out of the
 * reply. toCoreRequest puts gameIndex and channelId into the URL and sends no body. toResponse
 * builds GetChannelInfoResponse, whose init reads contentJSONObject after the ChatResponse
 * constructor has run.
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

class GetChannelInfo internal constructor() : ProtocolRequest() {

    var gameIndex = -1
    var channelId = "empty"

    lateinit var response: GetChannelInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.HiveChat.channel + "/" + gameIndex + "/channels/" + channelId
        coreRequest.method = Request.MethodType.GET
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetChannelInfoResponse(coreResponse)
    }

    class GetChannelInfoResponse(coreResponse: Response) : ChatResponse(coreResponse) {
         /**
          * Both fields stay null if the call failed or "data" is missing or not an object. A field
          * also stays null if its key is absent or has another type, because the opt getters
          * return null instead of throwing.
          */
         var infoJsonObject: JSONObject? = null
         var membersJsonArray: JSONArray? = null

        init {
            try {
                // Parsing is skipped entirely for unsuccessful responses, so a server error body
                // is never read as channel data.
                if (coreResponse.isSuccess) {
                    val dataJsonObject = contentJSONObject.optJSONObject("data")
                    if (dataJsonObject != null) {
                        infoJsonObject = dataJsonObject.optJSONObject("info")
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
