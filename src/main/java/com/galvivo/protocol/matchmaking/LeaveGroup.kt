/*
 * Builds a DELETE request to leave the group of match matchId. The parsed reply is exposed as
 * response, which can be read only after toResponse has assigned it.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.protocol.UrlManager

class LeaveGroup: MatchMaking() {
    lateinit var response: LeaveGroupResponse
        private set

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.MatchMaking.leaveGroup + "/" + matchId + "/group"
        coreRequest.method = com.galvivo.core.Request.MethodType.DELETE
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        // Reading response before this line runs throws UninitializedPropertyAccessException.
        response = LeaveGroupResponse(coreResponse)
    }

    class LeaveGroupResponse(coreResponse: com.galvivo.core.Response): MatchMakingResponse(coreResponse)
}
