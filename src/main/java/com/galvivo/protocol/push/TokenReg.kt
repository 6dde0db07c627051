/*
 * Registers the device's push tokens with the push server, and the reply is judged only by errno.
 * The body carries gcm, amazon and jpush token keys alongside app, device, locale and version
 * keys. All are put in the constructor so Push.toCoreRequest can serialize them.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class TokenReg : Push() {

    class TokenRegResponse(coreResponse: Response) : Push.PushResponse(coreResponse) {}

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_vidstatus)
        jsonBody.put(HiveKeys.KEY_gcm_token)
        jsonBody.put(HiveKeys.KEY_gcm_sender)
        jsonBody.put(HiveKeys.KEY_amazon_token)
        jsonBody.put(HiveKeys.KEY_jpush_token)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_appver)
        jsonBody.put(HiveKeys.KEY_libver)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super.toCoreRequest builds the request from coreRequest.
        coreRequest.url = UrlManager.Push.tokenReg
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = TokenRegResponse(coreResponse)
    }

    /**
     * Uninitialized until toResponse runs, so reading it first throws.
     */
    lateinit var response: TokenReg.TokenRegResponse
        private set
}
