/*
 * Confirms a phone number by sending the auth code, phone number and game language to
 * chinaVerifyPhoneConfirm through the encrypted ChinaApi flow.
 */
package com.galvivo.protocol.chinaapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class ChinaVerifyPhoneConfirm : ChinaApi() {
    lateinit var response: ChinaVerifyPhoneConfirmResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_auth_code)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_game_language)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ChinaApi.chinaVerifyPhoneConfirm
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base toResponse runs first, then the typed response decrypts and checks the same
        // core response.
        super.toResponse(coreResponse)
        response = ChinaVerifyPhoneConfirmResponse(coreResponse)
    }

    class ChinaVerifyPhoneConfirmResponse(coreResponse: Response) : ChinaApiResponse(coreResponse)
}
