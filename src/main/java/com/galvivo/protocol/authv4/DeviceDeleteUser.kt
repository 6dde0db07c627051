/*
 * Posts appid, player_id, signature and did to UrlManager.AuthV4.deviceDeleteUser. The reply is
 * wrapped in a response with no extra fields. response is lateinit and is filled only by
 * toResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceDeleteUser : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Assigned before the base call so the request it returns targets this endpoint.
        coreRequest.url = UrlManager.AuthV4.deviceDeleteUser
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteUserResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceDeleteUserResponse
        private set

    /**
     * Carries only what AuthV4Response parses; there is no data payload.
     */
    class DeviceDeleteUserResponse(coreResponse: Response): AuthV4Response(coreResponse)
}
