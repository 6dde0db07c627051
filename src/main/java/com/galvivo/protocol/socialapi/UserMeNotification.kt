/*
 * Sends a change to the user's push notification setting to the userMeNotifications URL, with
 * HiveKeys.KEY_uid_list put into the body during init. The reply is wrapped in
 * UserMeNotificationResponse. That class adds nothing to SocialApiResponse, so callers read only
 * the base success and error state.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * 사용자의 푸시 알람 설정을 변경한다.
 */
internal class UserMeNotification : SocialApi() {
    lateinit var response: UserMeNotificationResponse
        private set

    init {
        // set params
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeNotifications
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeNotificationResponse(coreResponse)
    }

    class UserMeNotificationResponse(coreResponse: Response) : SocialApiResponse(coreResponse)
}
