package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Adds receipt, market product, purchase status, request type and price keys to the common IapV2
 * body.
 */
internal class Purchase() : IapV2() {
    class PurchaseResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: PurchaseResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_receipt)

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_market_pid)                   // 마켓상품 아이디

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_market_purchase_status)       // 결제상태

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_request_type)

        // The IapV2 base init, which runs before this one, also puts KEY_server_id.
        jsonBody.put(HiveKeys.KEY_server_id)

        jsonBody.put(HiveKeys.KEY_additionalinfo)

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_pid)

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_price)

        // purchase 호출시 필요한 값
        jsonBody.put(HiveKeys.KEY_currency)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV2.purchase

        // Runs after the URL is set; the base serializes the body.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = PurchaseResponse(coreResponse)
    }
}
