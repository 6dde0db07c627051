/*
 * Sends the review-button click to the promotion service. The request body is built with a
 * button-type entry plus the shared user identifiers, and only the common result code is kept from
 * the reply.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class ReviewClick : PromotionV2() {
    init {
        // Runs at construction, so the entry is in jsonBody before toCoreRequest serializes it.
        jsonBody.put(HiveKeys.KEY_type_button)
    }

    lateinit var response: ReviewClickResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is set before super builds the body.
        coreRequest.url = UrlManager.PromotionV2.reviewClick
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewClickResponse(coreResponse)
    }

    class ReviewClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
