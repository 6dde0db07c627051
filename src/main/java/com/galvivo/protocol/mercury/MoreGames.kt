/*
 * Builds the more-games request from thirteen mq_-prefixed keys ending with orient. It sends them
 * to the moreGames URL through Mercury's serializer and keeps the parsed MoreGamesResponse. Review
 * sends exactly the same keys, so the two differ only in URL and response type.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class MoreGames : Mercury() {
    /**
     * The setter is private, so only toResponse assigns this, and reading it earlier throws.
     */
    lateinit var response: MoreGamesResponse
        private set

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_mq_appid)
            put(HiveKeys.KEY_mq_did)
            put(HiveKeys.KEY_mq_mac)
            put(HiveKeys.KEY_mq_vid)
            put(HiveKeys.KEY_mq_uid)
            put(HiveKeys.KEY_mq_lan)
            put(HiveKeys.KEY_mq_con)
            put(HiveKeys.KEY_mq_devicetype)
            put(HiveKeys.KEY_mq_appver)
            put(HiveKeys.KEY_mq_appvercode)
            put(HiveKeys.KEY_mq_osver)
            put(HiveKeys.KEY_mq_libver)
            put(HiveKeys.KEY_mq_orient)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.moreGames
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Assigned for every response, including failures, so callers check response.isSuccess.
        response = MoreGamesResponse(coreResponse)
    }

    class MoreGamesResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
