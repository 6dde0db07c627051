/*
 * Requests the consumption of a coupon. It sets the consume-coupon URL and a JSON content type,
 * and UserEngagement then adds the putCI fields and serializes the body. The reply becomes a
 * ConsumeCouponResponse, which adds nothing to UserEngagementResponse, so success means code 100.
 */
package com.galvivo.protocol.userengagement

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class ConsumeCoupon: UserEngagement() {

// =================================================================================
// Request
// =================================================================================

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.UserEngagement.consumeCoupon
            contentType = Request.ContentType.JSON
        }
        // The parent call comes last, so the URL and content type are already on coreRequest when
        // the body is attached.
        return super.toCoreRequest()
    }

// =================================================================================
// Response
// =================================================================================

    lateinit var response: ConsumeCouponResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // The response is available only after this runs; reading it earlier throws because it is
        // lateinit.
        response = ConsumeCouponResponse(coreResponse)
    }

// =================================================================================
// ProtocolResponse
// =================================================================================

    class ConsumeCouponResponse(coreResponse: Response): UserEngagement.UserEngagementResponse(coreResponse)
}
