/*
 * Cancels a matching request with a DELETE to deleteMatching/{matchId}/request. Unlike
 * DeleteGroupMatching, the path has no /group segment and the base comes from deleteMatching.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class DeleteRequesting : MatchMaking() {
    lateinit var response: DeleteRequestingResponse
        private set

    override fun toCoreRequest(): Request {
        // With matchId 7, the path ends in /7/request.
        coreRequest.url = UrlManager.MatchMaking.deleteMatching + "/" + matchId + "/request"
        coreRequest.method = Request.MethodType.DELETE
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeleteRequestingResponse(coreResponse)
    }

    class DeleteRequestingResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
