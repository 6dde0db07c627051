/*
 * Sends the post-purchase call. Its init adds the receipt, price, currency, request time and
 * purchase vid keys after the shared IapV4 keys, toCoreRequest sets the URL before the base
 * serializes the body, and toResponse keeps the reply as a PostPurchaseResponse.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class PostPurchase : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.postPurchase
        return super.toCoreRequest()
    }

    class PostPurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)

    lateinit var response: PostPurchaseResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PostPurchaseResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_purchase_vid)
    }
}
