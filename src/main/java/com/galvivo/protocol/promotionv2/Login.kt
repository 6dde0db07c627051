/*
 * Sends the promotion login call with putCI data added to the body and wraps the reply with no
 * extra parsing.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Request
import com.galvivo.core.putCI
import com.galvivo.protocol.UrlManager

class Login : PromotionV2() {
    lateinit var response: LoginResponse
        private set

    override fun toCoreRequest(): Request {
        // Applied at build time, so each toCoreRequest call runs putCI on jsonBody again.
        jsonBody.putCI()

        coreRequest.url = UrlManager.PromotionV2.login
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    class LoginResponse(response: com.galvivo.core.Response) : PromotionV2Response(response)
}
