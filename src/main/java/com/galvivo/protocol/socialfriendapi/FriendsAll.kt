/*
 * Requests UrlManager.SocialFriendApi.friendsAll and exposes the reply's friend_list array.
 * toCoreRequest sets the URL on coreRequest before the base build; toResponse runs the base
 * handling, then builds FriendsAllResponse, which extracts the array in its init.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class FriendsAll : SocialFriendApi() {

    /**
     * Assigned only in toResponse, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: FriendsAllResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.friendsAll
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FriendsAllResponse(coreResponse)
    }

    class FriendsAllResponse(coreResponse: Response) : SocialFriendApiResponse(coreResponse) {
        var friendJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    friendJsonArray = contentJSONObject.optJSONArray("friend_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Parse failures are not rethrown; they surface as errorCode -1.
                    this.errorCode = -1
                    this.errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
