/*
 * Builds the AuthV4 request that checks an SMS code. The body carries the app and player keys
 * along with the signature from SmsSend and the code the user typed. The reply is wrapped in a
 * plain AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class SmsVerify : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_code)
    }

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.AuthV4.smsVerify
        return super.toCoreRequest()
    }

    /**
     * This is only set once toResponse has run. Reading it earlier throws.
     */
    lateinit var response: SmsVerifyResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = SmsVerifyResponse(coreResponse)
    }

    internal class SmsVerifyResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
