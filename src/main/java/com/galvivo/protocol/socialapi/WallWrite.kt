/*
 * Targets UrlManager.SocialApi.wallWrite: toCoreRequest sets that URL on the inherited coreRequest
 * and defers to the base build, while toResponse runs the base handling before wrapping the reply
 * in WallWriteResponse.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class WallWrite : SocialApi() {

    lateinit var response: WallWriteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.wallWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = WallWriteResponse(coreResponse)
    }

    class WallWriteResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
