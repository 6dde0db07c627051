/*
 * Requests UrlManager.SocialFriendApi.friendsAllV2: toCoreRequest sets that URL before the base
 * build, and toResponse runs the base handling, then builds FriendsAllExResponse, whose init reads
 * the friend_list array.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class FriendsAllEx : SocialFriendApi() {
    lateinit var response: FriendsAllExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAllV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllExResponse(coreResponse)
    }

    class FriendsAllExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // On a failed response nothing is parsed and friendJsonArray stays null.
            if (isSuccess) {
                try {
                    // A missing or non-array friend_list also leaves null, without reaching the
                    // catch.
                    friendJsonArray = contentJSONObject.optJSONArray("friend_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
