/*
 * Requests status for a list of users. The init block puts HiveKeys.KEY_uid_list into the body,
 * toCoreRequest targets the users URL, and toResponse builds UsersResponse after the base class
 * has read the reply.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * 요청된 사용자의 상태 정보를 획득한다.
 */
internal class Users : SocialApi() {
    /**
     * Filled only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: UsersResponse
        private set

    init {
        // set params
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.users
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UsersResponse(coreResponse)
    }

    class UsersResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uidListJsonArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    // optJSONArray returns null when "user_list" is missing or is not an array.
                    // The field therefore stays null in that case as well as on a failed call, so
                    // callers must null-check it.
                    uidListJsonArray = contentJSONObject.optJSONArray("user_list")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
