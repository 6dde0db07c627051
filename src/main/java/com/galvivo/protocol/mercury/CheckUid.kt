/*
 * Sends only the uid and hash keys to the check-uid URL. It follows the same flow as the other
 * Mercury requests: keys are added at construction, toCoreRequest sets the URL and then the body,
 * and the result lands in response once toResponse runs.
 */
package com.galvivo.protocol.mercury

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class CheckUid : Mercury() {
    lateinit var response: CheckUidResponse
        private set

    init {
        with(jsonBody) {
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_hash)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Mercury.checkUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CheckUidResponse(coreResponse)
    }

    class CheckUidResponse(coreResponse: Response) : MercuryResponse(coreResponse)
}
