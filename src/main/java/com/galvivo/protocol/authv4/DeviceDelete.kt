/*
 * Posts appid, player_id, seq and did to UrlManager.AuthV4.deviceDelete. The reply is wrapped in a
 * response that adds no fields. toResponse must run before response is read.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceDelete : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_seq)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Set before the base call so the returned request uses this endpoint.
        coreRequest.url = UrlManager.AuthV4.deviceDelete
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceDeleteResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceDeleteResponse
        private set

    /**
     * Adds nothing; success and result come only from AuthV4Response.
     */
    class DeviceDeleteResponse(coreResponse: Response): AuthV4Response(coreResponse)
}
