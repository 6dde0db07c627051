/*
 * Sends the Play Games Services login request and wraps the reply in SocialApiResponse with no
 * extra parsing. toCoreRequest sets the URL and then defers to the base class, and toResponse must
 * run before response is read.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class AcaLoginPlayGamesService: SocialApi() {

    lateinit var response: AcaLoginPlayGamesServiceResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginPlayGamesService

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = AcaLoginPlayGamesServiceResponse(coreResponse)
    }


    internal class AcaLoginPlayGamesServiceResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

    }
}
