/*
 * Sends the push v4 tokens call and exposes the answer as TokensResponse, which has only the
 * shared code and reason. The URL is set before PushV4 builds the JSON body.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Tokens : PushV4() {
    lateinit var response: TokensResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.tokens
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokensResponse(coreResponse)
    }

    class TokensResponse(coreResponse: Response) : PushV4Response(coreResponse)
}
