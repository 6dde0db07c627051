/*
 * Sets its url on every toCoreRequest call, before the base adds any token header, and toResponse
 * stores the answer as UaSenderInfoResponse.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UaSenderInfo : PromotionV2() {
    /**
     * Assigned only by toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UaSenderInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.uaSenderInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UaSenderInfoResponse(coreResponse)
    }

    /**
     * The caller reads the body itself. Success depends only on result_code.
     */
    class UaSenderInfoResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
