/*
 * Uploads an image through SocialOtherApi, setting the endpoint URL before the base encodes the
 * body according to requestType; the response type adds nothing to the base error_code and
 * error_msg parsing.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class UploadImage : SocialOtherApi() {
    lateinit var response: UploadImagedResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.uploadImage
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = UploadImagedResponse(coreResponse)
    }

    class UploadImagedResponse : SocialOtherApiResponse {
        constructor(coreResponse: Response) : super(coreResponse)
    }
}
