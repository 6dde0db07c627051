/*
 * Fetches promotion banners and, on success, reads a count and a "banner" array from the content
 * JSON. The request side only sets the banner URL before PromotionV2 builds it. Parse errors
 * downgrade the reply to resultCode -1.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class Banner : PromotionV2() {
    lateinit var response: BannerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.banner
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = BannerResponse(coreResponse)
    }

    class BannerResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        /**
         * -1 survives when the reply failed or contentJSONObject was null; on success a missing
         * "count" gives 0 from optInt, so {"banner": []} yields count 0 and an empty array.
         */
        var count = -1
        var bannerJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                // If contentJSONObject is null the first !! throws, count keeps -1,
                // bannerJsonArray stays null and the catch marks the reply failed.
                try {
                    /* count */
                    count = contentJSONObject!!.optInt("count")
                    /* banner */
                    bannerJsonArray = contentJSONObject!!.optJSONArray("banner")
                } catch (exception: Exception) {
                    Logger.protocolLog(exception.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $exception"
                }
            }
        }
    }
}
