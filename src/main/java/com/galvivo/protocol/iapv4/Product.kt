/*
 * Asks for product data, adding a market product list key to the shared IapV4 body. toCoreRequest
 * targets the product URL, and toResponse stores a ProductResponse holding only the base result
 * and popup fields.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Product : IapV4() {

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.product
        return super.toCoreRequest()
    }

    class ProductResponse(coreResponse: Response) : IapV4Response(coreResponse) {
    }

    lateinit var response: ProductResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProductResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_market_product_list)
    }
}
