/*
 * Requests the IAP v4 market list. On top of the shared keys it puts the Google service
 * availability key and targets UrlManager.IapV4.market, and it stores the parsed reply in response
 * once toResponse runs.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Market : IapV4() {

    class MarketResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: MarketResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_google_service_available)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.market
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MarketResponse(coreResponse)
    }
}
