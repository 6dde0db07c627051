/*
 * Sends the device-registered request and wraps the reply in SocialApiResponse with no extra
 * parsing. toCoreRequest sets the URL before the base class builds the request, and response can
 * be read only after toResponse.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class DeviceRegistered : SocialApi() {

    lateinit var response: DeviceRegisteredResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceRegistered

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = DeviceRegisteredResponse(coreResponse)
    }


    internal class DeviceRegisteredResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

    }
}
