/*
 * Wraps the promotion "news log click banner" call: the request points at that URL and reuses the
 * shared promotion body building, and the reply is parsed into a response holding a click tail and
 * id. Call toCoreRequest to send, then toResponse with the reply before reading response.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class NewsLogClickBanner : PromotionV2() {
    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: NewsLogClickBannerResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL must be set before super builds the request, which serializes the body with the
        // user identifiers.
        coreRequest.url = UrlManager.PromotionV2.newsLogClickBanner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NewsLogClickBannerResponse(coreResponse)
    }

    class NewsLogClickBannerResponse(coreResponse: Response) : PromotionV2Response(coreResponse){
        var tail = ""
        var id = 0
        init {
            // isSuccess is already decided here because the base class init, which parses
            // result_code, runs before this block.
            if (isSuccess) {
                try {
                    // getString and getInt throw if a key is missing, so a 200 reply without
                    // click_tail or click_id ends in the catch and is reported as failed.
                    tail = contentJSONObject.getString("click_tail")
                    id = contentJSONObject.getInt("click_id")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }

    }
}
