/*
 * Uploads save data through SocialOtherApi: the endpoint URL is set before the base chooses a
 * plain or RSA-encrypted body by requestType, and the response reports only error_code and
 * error_msg.
 */
package com.galvivo.protocol.socialotherapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class SaveDataUpload : SocialOtherApi() {
    lateinit var response: SaveDataUploadResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialOtherApi.saveDataUpload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = SaveDataUploadResponse(coreResponse)
    }

    class SaveDataUploadResponse : SocialOtherApiResponse {
        constructor(coreResponse: Response) : super(coreResponse)
    }
}
