/*
 * Builds the iap_v1 check call: IapV1's init first puts the shared v1 keys into jsonBody, then
 * this init adds the google service and last iap keys. toCoreRequest sets the check URL and hands
 * off to IapV1, which serializes the body. toResponse wraps the reply as CheckResponse.
 */
package com.galvivo.protocol.iapv1

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Check : IapV1() {
    class CheckResponse(coreResponse: Response) : IapV1Response(coreResponse)

    /**
     * Assigned only in toResponse, so reading it before a reply arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: CheckResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        jsonBody.put(HiveKeys.KEY_google_service)

        jsonBody.put(HiveKeys.KEY_last_iap)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV1.check

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = CheckResponse(coreResponse)
    }
}
