/*
 * Fetches a message count: the request is the plain friend-API call with its own URL, and the
 * response reads data.messages_count only after the base class has seen error_code 0.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class MessageNotiCount : SocialFriendApi() {
    lateinit var response: MessageNotiCountResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageNotiCount
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = MessageNotiCountResponse(coreResponse)
    }

    class MessageNotiCountResponse : SocialFriendApiResponse {
        var messageCount: Int = 0

        constructor(coreResponse: Response) : super(coreResponse) {
            if(isSuccess) {
                try {
                    // A missing data object or key gives 0 instead of an error, so
                    // {"error_code":0,"data":{}} yields messageCount 0 with isSuccess still true.
                    messageCount = contentJSONObject.optJSONObject("data")?.optInt("messages_count") ?: 0
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse failure turns this into a failed response, so isSuccess returns
                    // false.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
