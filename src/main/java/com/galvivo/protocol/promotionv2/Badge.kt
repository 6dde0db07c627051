/*
 * Fetches promotion badge data and, on a successful reply, takes the "badge" array from the
 * content JSON. Badge sets the badge URL and leaves request building to PromotionV2. toResponse
 * must run before response is read.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class Badge : PromotionV2() {
    lateinit var response: BadgeResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.badge
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = BadgeResponse(coreResponse)
    }

    class BadgeResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        var badgeJsonArray: JSONArray? = null

        init {
            // On a failed reply parsing is skipped and badgeJsonArray stays null.
            if (isSuccess) {
                // optJSONArray gives null when "badge" is absent or not an array; a null
                // contentJSONObject throws from !! and lands in the catch.
                try {
                    /* badge */
                    badgeJsonArray = contentJSONObject!!.optJSONArray("badge")
                } catch (exception: Exception) {
                    // Any parse error turns the reply into a failure: it is logged as a warning,
                    // resultCode becomes -1 and resultMessage carries the exception text.
                    Logger.protocolLog(exception.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $exception"
                }
            }
        }
    }
}
