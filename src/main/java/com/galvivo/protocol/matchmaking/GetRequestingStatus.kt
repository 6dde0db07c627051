/*
 * Reads the status of a matching request with a GET to getMatchingStatus/{matchId}/request.
 * DeleteRequesting uses the same /request suffix with DELETE.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetRequestingStatus : MatchMaking() {
    /**
     * This is unset until toResponse runs, so read it only afterwards.
     */
    lateinit var response: GetRequestingStatusResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.MatchMaking.getMatchingStatus + "/" + matchId + "/request"
        coreRequest.method = Request.MethodType.GET
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetRequestingStatusResponse(coreResponse)
    }

    class GetRequestingStatusResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
