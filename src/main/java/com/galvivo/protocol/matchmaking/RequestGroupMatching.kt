/*
 * Builds a POST to request matchmaking for the group of match matchId, with the JSON body that
 * MatchMaking adds. The parsed reply is kept in response.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.protocol.UrlManager

class RequestGroupMatching: MatchMaking() {
    lateinit var response: RequestGroupMatchingResponse
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        // With matchId 3, the path ends in /3/group/request.
        coreRequest.url = UrlManager.MatchMaking.requestGroupMatching + "/" + matchId.toString() + "/group/request"
        coreRequest.method = com.galvivo.core.Request.MethodType.POST
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = RequestGroupMatchingResponse(coreResponse)
    }

    class RequestGroupMatchingResponse(coreResponse: com.galvivo.core.Response): MatchMakingResponse(coreResponse)
}
