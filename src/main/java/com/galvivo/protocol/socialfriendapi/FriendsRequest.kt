/*
 * Sends a friend request over the friend API: the endpoint URL is set before super.toCoreRequest
 * builds the headers and body, and the stored response carries only the base class's error_code
 * and error_msg.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class FriendsRequest : SocialFriendApi() {
    lateinit var response: FriendsRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        // Only error_code and error_msg are parsed. isSuccess is true only when error_code is 0.
        response = FriendsRequestResponse(coreResponse)
    }

    class FriendsRequestResponse : SocialFriendApiResponse {
        constructor(coreResponse: Response) : super(coreResponse)
    }
}
