/*
 * Requests the did endpoint of the active-user API, following the same flow as the other
 * active-user calls: init registers body keys, toCoreRequest sets the URL to
 * UrlManager.ActiveUser.getDid before the base builds the request, and toResponse stores a
 * GetDidResponse after base handling.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetDid : ActiveUser() {

    lateinit var response: GetDidResponse
        private set

    /**
     * Unlike GetAgreement and GetConfig, this body carries device keys such as advertising_id,
     * android_id, vendor_id, emulator, hacking, os_api_level and osversion, and it has no
     * agreement keys.
     */
    init {
        jsonBody.put(KEY_advertising_id)
        jsonBody.put(KEY_android_id)
        jsonBody.put(KEY_api)
        jsonBody.put(KEY_appid)
        jsonBody.put(KEY_appversion)
        jsonBody.put(KEY_country)
        jsonBody.put(KEY_device)
        jsonBody.put(KEY_emulator)
        jsonBody.put(KEY_game_language)
        jsonBody.put(KEY_hacking)
        jsonBody.put(KEY_hive_country)
        jsonBody.put(KEY_language)
        jsonBody.put(KEY_mdn)
        jsonBody.put(KEY_os_api_level)
        jsonBody.put(KEY_osversion)
        jsonBody.put(KEY_platform)
        jsonBody.put(KEY_server_id)
        jsonBody.put(KEY_timezone)
        jsonBody.put(KEY_vendor_id)
        jsonBody.put(KEY_zone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetDidResponse(coreResponse)
    }

    /**
     * Has no body, so results are read through members inherited from ActiveUserResponse.
     */
    class GetDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse)
}
