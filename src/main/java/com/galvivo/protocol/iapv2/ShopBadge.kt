/*
 * Builds the iap_v2 shop badge call. It adds only the location code after IapV2's shared keys,
 * unlike Shop, which also sends the market product list. toCoreRequest sets the shop badge URL
 * before IapV2 serializes the body, and toResponse wraps the reply as ShopBadgeResponse.
 */
package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class ShopBadge() : IapV2() {
    class ShopBadgeResponse(coreResponse: Response) : IapV2Response(coreResponse)

    /**
     * Assigned only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: ShopBadgeResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        //해당 API에서 필요한 값
        jsonBody.put(HiveKeys.KEY_location_code)                // 위치 정보

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV2.shopBadge

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = ShopBadgeResponse(coreResponse)
    }
}
