/*
 * Sends the push v4 agreement-info call and wraps its answer. The answer carries only the shared
 * code and reason of PushV4Response and has no fields of its own.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class AgreementInfo : PushV4() {
    lateinit var response: AgreementInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.agreementInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementInfoResponse(coreResponse)
    }

    class AgreementInfoResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
