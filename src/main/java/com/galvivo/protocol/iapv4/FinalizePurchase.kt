/*
 * Sends the finalize-purchase call of the IAP v4 protocol. The init adds the receipt and sandbox
 * keys to the shared body, toCoreRequest points the request at its URL, and toResponse wraps the
 * reply.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class FinalizePurchase : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.finalizePurchase
        return super.toCoreRequest()
    }

    class FinalizePurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse)

    /**
     * Set only by toResponse, so reading it before a reply has been handled throws.
     */
    lateinit var response: FinalizePurchaseResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FinalizePurchaseResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_is_sandbox)
    }
}
