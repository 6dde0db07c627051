/*
 * Requests a signature from the IapV4 signature endpoint, and toResponse keeps the reply as a
 * SignatureResponse after the base handling has run.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Signature: IapV4() {
    ///-----------------------------
    /// SignatureResponse
    ///-----------------------------
    lateinit var response: SignatureResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.signature
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignatureResponse(coreResponse)
    }

    /**
     * Adds nothing to IapV4Response, so all parsing comes from the base.
     */
    class SignatureResponse(coreResponse: Response) : IapV4Response(coreResponse)
}
