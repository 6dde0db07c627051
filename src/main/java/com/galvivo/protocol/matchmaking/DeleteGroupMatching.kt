/*
 * Cancels a group matching request with a DELETE to deleteGroupMatching/{matchId}/group/request.
 * No body keys are added. The reply is wrapped in DeleteGroupMatchingResponse, which has no extra
 * fields.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class DeleteGroupMatching : MatchMaking() {
    /**
     * This is unset until toResponse runs.
     */
    lateinit var response: DeleteGroupMatchingResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.MatchMaking.deleteGroupMatching + "/" + matchId + "/group/request"
        coreRequest.method = Request.MethodType.DELETE
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeleteGroupMatchingResponse(coreResponse)
    }

    class DeleteGroupMatchingResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
