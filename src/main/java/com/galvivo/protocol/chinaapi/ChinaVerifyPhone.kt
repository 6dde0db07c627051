/*
 * Sends a phone verification request to the chinaVerifyPhone URL, with appid, phone number, token
 * and game language in the body. The decrypted reply is exposed as response.
 */
package com.galvivo.protocol.chinaapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class ChinaVerifyPhone : ChinaApi() {
    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: ChinaVerifyPhoneResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_game_language)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before the base class signs and encrypts the body.
        coreRequest.url = UrlManager.ChinaApi.chinaVerifyPhone
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ChinaVerifyPhoneResponse(coreResponse)
    }

    class ChinaVerifyPhoneResponse(coreResponse: Response) : ChinaApiResponse(coreResponse)
}
