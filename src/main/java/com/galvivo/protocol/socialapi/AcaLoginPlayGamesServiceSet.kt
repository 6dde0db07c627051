/*
 * Sends the acaLoginPlayGamesServiceSet request and wraps the reply in SocialApiResponse
 * unchanged. The URL is set before the base class builds the request, and response exists only
 * after toResponse has run.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class AcaLoginPlayGamesServiceSet: SocialApi() {

    lateinit var response: AcaLoginPlayGamesServiceSetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesServiceSet

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = AcaLoginPlayGamesServiceSetResponse(coreResponse)
    }


    internal class AcaLoginPlayGamesServiceSetResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

    }
}
