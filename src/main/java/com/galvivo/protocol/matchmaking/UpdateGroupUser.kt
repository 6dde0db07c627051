/*
 * Builds a POST to the group memberinfo path of match matchId, calling put for the ready, point
 * and extraData keys on jsonBody. The reply is kept as an UpdateGroupUserResponse.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class UpdateGroupUser: MatchMaking() {
    lateinit var response: UpdateGroupUserResponse
        private set

    var ready: Boolean = false

    init {
        // These calls run at construction, so they come before the body serialization in
        // MatchMaking.toCoreRequest.
        jsonBody.put(HiveKeys.KEY_ready)
        jsonBody.put(HiveKeys.KEY_point)
        jsonBody.put(HiveKeys.KEY_extraData)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.MatchMaking.updateGroupUser + "/" + matchId + "/group/memberinfo"
        coreRequest.method = com.galvivo.core.Request.MethodType.POST
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = UpdateGroupUserResponse(coreResponse)
    }

    class UpdateGroupUserResponse(coreResponse: com.galvivo.core.Response): MatchMakingResponse(coreResponse)
}
