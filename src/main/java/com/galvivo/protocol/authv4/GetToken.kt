/*
 * Builds the AuthV4 getToken request from ten device and player keys registered at construction.
 * It sets the endpoint URL just before the base class produces the core request, and stores the
 * reply as a GetTokenResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetToken : AuthV4() {
    lateinit var response: GetTokenResponse

    /**
     * Carries only what AuthV4Response parses; no token field is read here.
     */
    class GetTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request{
        coreRequest.url = UrlManager.AuthV4.getToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetTokenResponse(coreResponse)
    }
}
