/*
 * Builds the iap_v2 market call. IapV2's init adds the shared v2 keys, then this init adds whether
 * google service is available. toCoreRequest sets the market URL before IapV2 adds CI data and
 * serializes the body, and toResponse wraps the reply as MarketResponse.
 */
package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Market(): IapV2() {
    class MarketResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: MarketResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        //market 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_google_service_available)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV2.market

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = MarketResponse(coreResponse)
    }
}
