/*
 * Creates a matchmaking group with a POST to createGroup/{matchId}/group. It sends the point and
 * extraData keys and stores the reply as CreateGroupResponse, which adds no fields.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class CreateGroup : MatchMaking() {
    lateinit var response: CreateGroupResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_point)
        jsonBody.put(HiveKeys.KEY_extraData)
    }

    override fun toCoreRequest(): Request {
        // With matchId 7, this appends /7/group to the createGroup base. The URL and method are
        // both set before super.toCoreRequest returns the Request.
        coreRequest.url = UrlManager.MatchMaking.createGroup + "/" + matchId + "/group"
        coreRequest.method = Request.MethodType.POST
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CreateGroupResponse(coreResponse)
    }

    class CreateGroupResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
