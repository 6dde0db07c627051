/*
 * Sends the pre-purchase call with price, currency, market product id and request time on top of
 * the shared keys. The URL is set before the base builds the body, and the reply carries only the
 * shared result and popup fields.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class PrePurchase : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.prePurchase
        return super.toCoreRequest()
    }

    class PrePurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse) {

    }

    lateinit var response: PrePurchaseResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = PrePurchaseResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_market_pid)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
    }
}
