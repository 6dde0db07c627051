/*
 * Builds the review request, whose body matches MoreGames key for key, including orient; only the
 * review URL and the ReviewResponse type differ. The URL is set on coreRequest before delegating,
 * so Mercury can serialize jsonBody and finish the request.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Review : Mercury() {
    lateinit var response: ReviewResponse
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
        coreRequest.url = UrlManager.Mercury.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Built even when the transport failed; then error stays -1 and isSuccess is false.
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
