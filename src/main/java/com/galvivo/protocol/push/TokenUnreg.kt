/*
 * Unregisters the push token for an app, device and OS, sending appid, did and os with no vid. The
 * result is reported through PushResponse's errno.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class TokenUnreg : Push() {

    class TokenUnregResponse(coreResponse: Response) : Push.PushResponse(coreResponse) {}

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_os)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.tokenUnreg
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Built after super.toResponse, which does nothing in Push; reading response before this
        // throws.
        response = TokenUnregResponse(coreResponse)
    }

    lateinit var response: TokenUnreg.TokenUnregResponse
        private set
}
