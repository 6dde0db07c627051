/*
 * Reports a counter increase to the promotion server, sending api_name, app_id, vid and did, and
 * wraps the reply without extra parsing.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class IncreaseCount : PromotionV2() {
    lateinit var response: IncreaseCountResponse
        private set

    /**
     * The keys are added at construction, before any toCoreRequest call.
     */
    init {
        jsonBody.put(HiveKeys.KEY_api_name)
        jsonBody.put(HiveKeys.KEY_app_id)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_did)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.increaseCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = IncreaseCountResponse(coreResponse)
    }

    /**
     * Adds no fields; callers rely on the inherited result code and message.
     */
    class IncreaseCountResponse(response: com.galvivo.core.Response) : PromotionV2Response(response)
}
