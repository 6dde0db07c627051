/*
 * Sends a change to the user's comment to the userModify URL, with HiveKeys.KEY_comment put into
 * the body when the object is created. The reply becomes a DeviceUsePgsResponse, which carries
 * only the base SocialApiResponse state.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * 사용자의 코멘트 정보를 변경한다.
 */
internal class UserModify : SocialApi() {
    lateinit var response: DeviceUsePgsResponse
        private set

    init {
        // set params
        jsonBody.put(HiveKeys.KEY_comment)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userModify
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
