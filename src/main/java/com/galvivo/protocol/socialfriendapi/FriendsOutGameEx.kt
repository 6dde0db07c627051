/*
 * Requests UrlManager.SocialFriendApi.friendsOutGameV2: toCoreRequest sets that URL before the
 * base build, and toResponse runs the base handling, then builds FriendsOutGameExResponse, whose
 * init reads friend_list.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class FriendsOutGameEx : SocialFriendApi() {

    lateinit var response: FriendsOutGameExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsOutGameV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsOutGameExResponse(coreResponse)
    }

    class FriendsOutGameExResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            // Failed responses skip parsing, leaving friendJsonArray null.
            if (isSuccess) {
                try {
                    friendJsonArray = contentJSONObject.optJSONArray("friend_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Parse errors are not rethrown; they are recorded as errorCode -1 and an
                    // errorMsg holding the exception text.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
