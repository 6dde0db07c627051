/*
 * Builds the review logging request with the same thirteen mq_ keys as MoreGamesLogging, with
 * buttontype last, and sends it to the reviewLogging URL. Keys are added in the constructor,
 * Mercury writes them as the body inside toCoreRequest, and toResponse stores the parsed
 * ReviewLoggingResponse.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class ReviewLogging : Mercury() {
    lateinit var response: ReviewLoggingResponse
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
        coreRequest.url = UrlManager.Mercury.reviewLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewLoggingResponse(coreResponse)
    }

    /**
     * Success is read from the reply's "error" field, where 0 means success, exactly as in
     * MercuryResponse.
     */
    class ReviewLoggingResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
