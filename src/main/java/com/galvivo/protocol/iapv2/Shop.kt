/*
 * Builds the iap_v2 shop call. After IapV2's shared keys, this init adds the location code and the
 * market product list. toCoreRequest points at the shop URL and then IapV2 adds CI data and writes
 * the UTF-8 body. toResponse stores the parsed reply as ShopResponse.
 */
package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Shop() : IapV2() {
    class ShopResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Filled only in toResponse, so reading it first throws UninitializedPropertyAccessException.
     */
    lateinit var response: ShopResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        //해당 API에서 필요한 값
        jsonBody.put(HiveKeys.KEY_location_code)                // 위치 정보
        jsonBody.put(HiveKeys.KEY_market_product_list)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV2.shop

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = ShopResponse(coreResponse)
    }
}
