/*
 * Sends the cpi promotion call with putCI data added to the body, and reports success purely by
 * result code.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.putCI
import com.galvivo.protocol.UrlManager

class Cpi : PromotionV2() {
    lateinit var response: CpiResponse
        private set

    override fun toCoreRequest(): Request {
        // putCI is applied when the request is built, not at construction, so it runs on every
        // toCoreRequest call.
        jsonBody.putCI()

        coreRequest.url = UrlManager.PromotionV2.cpi
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = CpiResponse(coreResponse)
    }

    class CpiResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        /**
         * Success means resultCode is exactly 0, whatever the base class would decide.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0
    }
}
