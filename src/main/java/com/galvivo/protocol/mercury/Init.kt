/*
 * Builds the init request, whose body carries the same twelve keys as Badge plus six more for
 * advertising, screen size and extra data. toCoreRequest sets the init URL and lets Mercury
 * serialize jsonBody, and toResponse stores the parsed InitResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Init : Mercury() {
    lateinit var response: InitResponse
        private set

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_mac)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_lan)
            put(HiveKeys.KEY_con)
            put(HiveKeys.KEY_devicetype)
            put(HiveKeys.KEY_appver)
            put(HiveKeys.KEY_osver)
            put(HiveKeys.KEY_libver)
            put(HiveKeys.KEY_showtype)
            put(HiveKeys.KEY_advertising_id)
            put(HiveKeys.KEY_is_limit_ad_tracking)
            put(HiveKeys.KEY_width)
            put(HiveKeys.KEY_height)
            put(HiveKeys.KEY_act)
            put(HiveKeys.KEY_additionalInfo)
        }
    }

    /**
     * The URL goes onto coreRequest before delegating to super.toCoreRequest(), which writes the
     * body and returns the finished Request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Assigned for every response, including failed ones, so callers must check
        // response.isSuccess before using it.
        response = InitResponse(coreResponse)
    }

    /**
     * Success means the reply's "error" field parsed as 0.
     */
    class InitResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
