/*
 * Reports which "more games" button was pressed, sending type_button, and wraps the reply with no
 * extra parsing. An OnResponse callback hands the whole request object back to its listener.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class MoreGamesClick : PromotionV2() {
    lateinit var response: MoreGamesClickResponse
        private set

    init {
        // Added at construction, before toCoreRequest runs.
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.moreGamesClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = MoreGamesClickResponse(coreResponse)
    }

    /**
     * The listener gets the MoreGamesClick itself, so it reads the typed reply through response.
     */
    interface OnResponse {
        fun onResponse(moreGamesClick: MoreGamesClick)
    }

    class MoreGamesClickResponse(response: com.galvivo.core.Response) : PromotionV2Response(response)
}
