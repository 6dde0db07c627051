/*
 * Sends the user quit request and tags its parsed reply with the type user/delete. toCoreRequest
 * sets the quit URL before the base class builds the request. toResponse wraps the reply in
 * SocialApiResponse, whose content this class's init block then amends.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class AcaUserQuitRequest : SocialApi() {

    lateinit var response: AcaUserQuitRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaUserQuitRequest

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = AcaUserQuitRequestResponse(coreResponse)
    }

    internal class AcaUserQuitRequestResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        init {
            // 결과의 type 값을 user/delete로 지정한다.
            try {
                // If put fails, the failure is logged and swallowed, so the response is still
                // constructed.
                contentJSONObject.put("type", "user/delete")
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }
        }
    }
}
