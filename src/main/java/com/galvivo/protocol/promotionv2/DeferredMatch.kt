/*
 * Asks the server for a deferred deep link and, on success, reads result.deeplink_url from the
 * content JSON. The request carries only the deferred-match URL; parse failures set resultCode to
 * -1.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager

class DeferredMatch : PromotionV2() {
    lateinit var response: DeferredMatchResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.deferredMatch
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = DeferredMatchResponse(coreResponse)
    }

    class DeferredMatchResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        /**
         * Stays null on failure.
         */
        var deeplinkUrl: String? = null

        init {
            if (isSuccess) {
                // optJSONObject returns null when "result" is missing, so the chained optString
                // throws a NullPointerException caught below as a failure; with {"result":{}}
                // deeplinkUrl becomes an empty string instead.
                try {
                    /* result */
                    deeplinkUrl = contentJSONObject!!.optJSONObject("result").optString("deeplink_url")
                } catch (exception: Exception) {
                    Logger.protocolLog(exception.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $exception"
                }
            }
        }
    }
}
