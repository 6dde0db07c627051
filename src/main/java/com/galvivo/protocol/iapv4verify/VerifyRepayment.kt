/*
 * Sends a repayment verification request. Its init runs after the IapV4Verify init, so the
 * receipt, price, request and refund keys join the shared ones. toCoreRequest sets the repayment
 * URL before the base serializes the body, and toResponse wraps the reply in
 * VerifyRepaymentResponse.
 */
package com.galvivo.protocol.iapv4verify

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class VerifyRepayment : IapV4Verify() {

    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_type)
        jsonBody.put(HiveKeys.KEY_receipt_level)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_refund_idx)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4Verify.verifyRepayment
        return super.toCoreRequest()
    }

    ///-----------------------------
    /// VerifyRepaymentResponse
    ///-----------------------------
    lateinit var response: VerifyRepaymentResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // The base toResponse does nothing, so this assignment is the only parsing step.
        response = VerifyRepaymentResponse(coreResponse)
    }

    class VerifyRepaymentResponse(coreResponse: Response) : IapV4VerifyResponse(coreResponse)
}
