/*
 * Sends guest status data to the save endpoint. The reply carries only the common error_code and
 * error_msg, so success is read from response.isSuccess, which is error_code 0.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GuestStatusSaveData : SocialApi() {

    /**
     * ok mean save complete.
     * fail mean save failed.
     */
    lateinit var response: GuestStatusSaveDataResponse
        private set

    override fun toCoreRequest(): Request {
        // Set before super so that SocialApi encodes the body for this URL.
        coreRequest.url = UrlManager.SocialApi.guestStatusSaveData

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GuestStatusSaveDataResponse(coreResponse)
    }

    class GuestStatusSaveDataResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
