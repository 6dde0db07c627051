/*
 * Posts appid, player_id, phone number, phone code, signature and did to
 * UrlManager.AuthV4.deviceModifyUser. The reply is wrapped in a response with no extra fields.
 * toResponse must be called before response is read, because response is lateinit.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DeviceModifyUser : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Set before the base call so the returned request targets this URL.
        coreRequest.url = UrlManager.AuthV4.deviceModifyUser
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceModifyUserResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceModifyUserResponse
        private set

    /**
     * Success and result come entirely from AuthV4Response; there is no payload parsing here.
     */
    class DeviceModifyUserResponse(coreResponse: Response): AuthV4Response(coreResponse)
}
