/*
 * Sends the referrer value with app and region keys to the referrer endpoint. The reply needs no
 * parsing of its own, so ReferrerResponse only wraps the base ActiveUserResponse. Read response
 * only after toResponse has run.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Referrer : ActiveUser() {
    /**
     * Adds no fields; success and error state come from ActiveUserResponse.
     */
    class ReferrerResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
    }

    lateinit var response: ReferrerResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.referrer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReferrerResponse(coreResponse)
    }

    init {
        this.jsonBody.put(HiveKeys.KEY_api)
        this.jsonBody.put(HiveKeys.KEY_appid)
        this.jsonBody.put(HiveKeys.KEY_appversion)
        this.jsonBody.put(HiveKeys.KEY_app_version_display)
        this.jsonBody.put(HiveKeys.KEY_game_language)
        this.jsonBody.put(HiveKeys.KEY_hive_country)
        // This is the one key in this body that none of the other requests here send.
        this.jsonBody.put(HiveKeys.KEY_referrer)
        this.jsonBody.put(HiveKeys.KEY_server_id)
        this.jsonBody.put(HiveKeys.KEY_timezone)
    }
}
