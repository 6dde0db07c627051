/*
 * Builds the more-games logging request from the same mq_ keys as MoreGames, except that the last
 * one is buttontype instead of orient. toCoreRequest sets the moreGamesLogging URL before Mercury
 * turns jsonBody into the body. toResponse keeps the parsed result, which callers should check
 * through isSuccess.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class MoreGamesLogging : Mercury() {
    lateinit var response: MoreGamesLoggingResponse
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
            put(HiveKeys.KEY_mq_buttontype)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.moreGamesLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Replaced on every toResponse call, so a reused instance keeps only the latest reply.
        response = MoreGamesLoggingResponse(coreResponse)
    }

    class MoreGamesLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
