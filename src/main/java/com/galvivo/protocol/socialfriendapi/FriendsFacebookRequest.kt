/*
 * Request to UrlManager.SocialFriendApi.friendsFacebookRequest: toCoreRequest sets the URL and
 * defers to the base build, and toResponse wraps the reply in a response type that adds nothing to
 * SocialFriendApiResponse.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class FriendsFacebookRequest : SocialFriendApi() {

    lateinit var response: FriendsFacebookRequestResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsFacebookRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsFacebookRequestResponse(coreResponse)
    }

    class FriendsFacebookRequestResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse)
}
