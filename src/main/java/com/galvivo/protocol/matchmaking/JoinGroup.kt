/*
 * Joins a group by its code with a POST to joinGroup/{matchId}/groups/code/{groupCode}/member.
 * Like CreateGroup, it sends the point and extraData keys. The reply is stored as
 * JoinGroupResponse.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class JoinGroup : MatchMaking() {
    lateinit var response: JoinGroupResponse
        private set
    /**
     * The code is inserted into the path exactly as given, without encoding. An empty code
     * produces .../groups/code//member.
     */
    var groupCode = ""

    init {
        jsonBody.put(HiveKeys.KEY_point)
        jsonBody.put(HiveKeys.KEY_extraData)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url =
            UrlManager.MatchMaking.joinGroup + "/" + matchId + "/groups/code/" + groupCode + "/member"
        coreRequest.method = Request.MethodType.POST
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = JoinGroupResponse(coreResponse)
    }

    class JoinGroupResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
