/*
 * Posts appid, player_id, seq, device_name and did to UrlManager.AuthV4.deviceModify. The reply is
 * wrapped in a response with no extra fields. response is lateinit and exists only after
 * toResponse has run.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceModify : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_seq)
        jsonBody.put(HiveKeys.KEY_device_name)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Assigned before delegating so the base class returns a request for this endpoint.
        coreRequest.url = UrlManager.AuthV4.deviceModify
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceModifyResponse
        private set

    /**
     * Only the base result fields are available; nothing from data is parsed.
     */
    class DeviceModifyResponse(coreResponse: Response): AuthV4Response(coreResponse)
}
