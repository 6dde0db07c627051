/*
 * Builds a DELETE request that removes one member, targetPlayerId, from the group of match
 * matchId. The parsed reply lands in response only once toResponse has run.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.protocol.UrlManager

class KickGroupUser: MatchMaking() {
    lateinit var response: KickGroupUserResponse
        private set
    var targetPlayerId: Long = 0

    override fun toCoreRequest(): com.galvivo.core.Request {
        // With matchId 7 and targetPlayerId 42, the path ends in /7/group/members/42.
        coreRequest.url = UrlManager.MatchMaking.kickGroupUser + "/" + matchId + "/group/members/" + targetPlayerId
        coreRequest.method = com.galvivo.core.Request.MethodType.DELETE
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = KickGroupUserResponse(coreResponse)
    }

    class KickGroupUserResponse(coreResponse: com.galvivo.core.Response): MatchMakingResponse(coreResponse)
}
