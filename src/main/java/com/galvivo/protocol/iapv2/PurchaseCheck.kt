package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Beyond the common IapV2 keys it sends only pid, price and currency, with no receipt or market
 * status.
 */
internal class PurchaseCheck() : IapV2() {
    class PurchaseCheckResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: PurchaseCheckResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        // purchasecheck 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_pid)

        // purchasecheck 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_price)

        // purchasecheck 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_currency)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV2.purchaseCheck

        // Runs after the URL is set; the base serializes the body.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = PurchaseCheckResponse(coreResponse)
    }
}
