/*
 * Fetches the "more games" prompt: on success it reads a url and an optional label object holding
 * the prompt message and three button texts. PromotionV2 builds the request after the URL is set.
 * Parse errors mark the reply failed.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class MoreGames : PromotionV2() {
    lateinit var response: MoreGamesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = MoreGamesResponse(coreResponse)
    }

    class MoreGamesResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        /**
         * Each key serves as the JSON field name and, as a value, the fallback text for its label.
         */
        val keyMore: String = "more"
        val keyClose: String = "close"
        val keyCancel: String = "cancel"

        /**
         * Empty strings remain on failure, and the labels also stay empty when the reply has no
         * "label" object.
         */
        var url: String = ""
        var labelMsg: String = ""
        var labelMore: String = ""
        var labelClose: String = ""
        var labelCancel: String = ""

        init {
            if (isSuccess) {
                try {
                    /* url */
                    url = contentJSONObject!!.optString("url")
                    // The let block runs only when "label" is a JSON object; each fallback applies
                    // per missing key, so {"msg":"Quit?"} gives labelMsg "Quit?" with labelMore
                    // "more", labelClose "close" and labelCancel "cancel".
                    contentJSONObject!!.optJSONObject("label")?.let{ label_json ->
                        labelMsg = label_json.optString("msg", "Exit?")
                        labelMore = label_json.optString(keyMore, "more")
                        labelClose = label_json.optString(keyClose, "close")
                        labelCancel = label_json.optString(keyCancel, "cancel")
                    }
                } catch (exception: Exception) {
                    Logger.protocolLog(exception.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $exception"
                }
            }
        }
    }
}
