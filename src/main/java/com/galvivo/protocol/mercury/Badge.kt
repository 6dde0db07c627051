/*
 * Builds the badge request. The constructor fills jsonBody with twelve device and app keys.
 * toCoreRequest points the request at the badge URL before Mercury serializes the body, and
 * toResponse wraps the reply in BadgeResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 *  배지 요청
 */

class Badge : Mercury() {
    /**
     * Only toResponse sets this, so reading it before a reply has been handled throws.
     */
    lateinit var response: BadgeResponse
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
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.badge
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BadgeResponse(coreResponse)
    }

    class BadgeResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
