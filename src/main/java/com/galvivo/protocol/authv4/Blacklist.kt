/*
 * Requests the blacklist endpoint. init fills jsonBody with the fields below, and toCoreRequest
 * sets the URL before AuthV4 signs and encrypts the body. toResponse wraps the reply in a
 * BlacklistResponse, whose block details come from setBlacklistData.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Blacklist : AuthV4() {
    /**
     * Set only in toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: BlacklistResponse
        private set

    init {
        jsonBody.run {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)
            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_device_model)
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_player_id)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.blacklist
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BlacklistResponse(coreResponse)
    }

    class BlacklistResponse(coreResponse: Response) : AuthV4.AuthV4Response(coreResponse)
}
