/*
 * Builds a POST that asks for matching in match matchId, with the point and extraData keys put on
 * jsonBody. The reply is kept as a RequestMatchingResponse.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class RequestMatchMaking: MatchMaking() {
    lateinit var response: RequestMatchingResponse
        private set

    init {
        // These put calls run at construction, ahead of the serialization in
        // MatchMaking.toCoreRequest.
        jsonBody.put(HiveKeys.KEY_point)
        jsonBody.put(HiveKeys.KEY_extraData)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.MatchMaking.requestMatchMaking + "/" + matchId.toString() + "/request"
        coreRequest.method = com.galvivo.core.Request.MethodType.POST
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = RequestMatchingResponse(coreResponse)
    }

    class RequestMatchingResponse(coreResponse: com.galvivo.core.Response): MatchMakingResponse(coreResponse)
}
