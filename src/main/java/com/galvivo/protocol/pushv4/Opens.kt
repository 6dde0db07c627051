/*
 * Sends the push v4 opens call and exposes the answer as OpensResponse, which carries only the
 * shared code and reason. The URL is set before PushV4 builds the JSON body.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Opens : PushV4() {
    lateinit var response: OpensResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.opens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OpensResponse(coreResponse)
    }

    class OpensResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
