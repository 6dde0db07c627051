/*
 * Sends social connect data to the social connect URL and wraps a reply holding only the common
 * error fields. Callers read response.isSuccess, which is true only when error_code is 0.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SocialConnect : SocialApi() {

    /**
     * HiveKeys.KEY_social_provider
     * HiveKeys.KEY_social_user_no
     * HiveKeys.KEY_auth_token
     */
    lateinit var response: SocialConnectResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.socialConnect

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // Reassigned on every call, so response reflects the latest reply; reading it before
        // toResponse has run throws.
        response = SocialConnectResponse(coreResponse)
    }

    class SocialConnectResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
