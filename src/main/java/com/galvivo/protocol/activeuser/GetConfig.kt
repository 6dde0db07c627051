/*
 * Requests the config endpoint of the active-user API. init registers body keys, toCoreRequest
 * sets coreRequest's URL to UrlManager.ActiveUser.getConfig before delegating to the base, and
 * toResponse wraps the reply in a GetConfigResponse after base handling. The response property
 * must not be read before toResponse runs.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetConfig: ActiveUser() {

    lateinit var response: GetConfigResponse
        private set

    /**
     * Same keys as GetAgreement, minus app_version_display and plus timestamp and timezone_offset.
     */
    init {
        jsonBody.put(KEY_agreement_sms)
        jsonBody.put(KEY_agreement_version)
        jsonBody.put(KEY_api)
        jsonBody.put(KEY_appid)
        jsonBody.put(KEY_appversion)
        jsonBody.put(KEY_country)
        jsonBody.put(KEY_did)
        jsonBody.put(KEY_game_language)
        jsonBody.put(KEY_hive_country)
        jsonBody.put(KEY_language)
        jsonBody.put(KEY_mdn)
        jsonBody.put(KEY_platform)
        jsonBody.put(KEY_server_id)
        jsonBody.put(KEY_timestamp)
        jsonBody.put(KEY_timezone)
        jsonBody.put(KEY_timezone_offset)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getConfig
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetConfigResponse(coreResponse)
    }

    /**
     * Declares no members of its own, so everything it exposes comes from ActiveUserResponse.
     */
    class GetConfigResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
    }
}
