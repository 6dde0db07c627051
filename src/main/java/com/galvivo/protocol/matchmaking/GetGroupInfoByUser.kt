/*
 * Fetches group info for a match with a GET to getGroupInfoByUser/{matchId}/group and stores the
 * reply as GetGroupInfoByUserResponse. No body keys are added.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetGroupInfoByUser : MatchMaking() {
    lateinit var response: GetGroupInfoByUserResponse
        private set

    override fun toCoreRequest(): Request {
        // With matchId 7, the path ends in /7/group.
        coreRequest.url = UrlManager.MatchMaking.getGroupInfoByUser + "/" + matchId + "/group"
        coreRequest.method = Request.MethodType.GET
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetGroupInfoByUserResponse(coreResponse)
    }

    class GetGroupInfoByUserResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
