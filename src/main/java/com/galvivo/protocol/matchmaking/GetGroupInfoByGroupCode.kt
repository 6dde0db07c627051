/*
 * Looks up a matchmaking group with a GET to getGroupInfoByGroupCode. It sends groupCode as the
 * code URL parameter rather than as a path segment, and matchId takes no part in the URL.
 */
package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetGroupInfoByGroupCode : MatchMaking() {
    lateinit var response: GetGroupInfoByGroupCodeResponse
        private set
    /**
     * Set this before toCoreRequest. If it is left empty, the code parameter is added with an
     * empty value.
     */
    var groupCode = ""

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.MatchMaking.getGroupInfoByGroupCode
        coreRequest.method = Request.MethodType.GET
        coreRequest.addUrlParam("code", groupCode)
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetGroupInfoByGroupCodeResponse(coreResponse)
    }

    class GetGroupInfoByGroupCodeResponse(coreResponse: Response) : MatchMakingResponse(coreResponse)
}
