/*
 * Requests UrlManager.SocialFriendApi.friendsInvite and exposes the friend_list array of the
 * reply. toCoreRequest sets the URL before the base build; toResponse runs the base handling, then
 * FriendsInviteResponse extracts the array during construction.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class FriendsInvite : SocialFriendApi() {

    lateinit var response: FriendsInviteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsInvite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsInviteResponse(coreResponse)
    }

    class FriendsInviteResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        /**
         * Null when the response failed or friend_list is missing or not an array.
         */
        var friendJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    friendJsonArray = contentJSONObject.optJSONArray("friend_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any exception while reading becomes errorCode -1, with the message prefixed
                    // by [Exception].
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
