/*
 * Fetches another user's profile. The init block puts HiveKeys.KEY_cookies into the body.
 * toCoreRequest builds the URL from userV2 and subPath, then defers to SocialApi. toResponse lets
 * the base class read the reply first, then wraps it in UserExResponse, which copies profile
 * fields out of the content JSON only when the call succeeded.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * 사용자의 프로필 정보를 조회한다.
 */
internal class UserEx : SocialApi() {
    /**
     * Assigned only in toResponse, so reading it before the reply arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UserExResponse
        private set

    init {
        // set params
        jsonBody.put(HiveKeys.KEY_cookies)
    }

    override fun toCoreRequest(): Request {
        // Example: if subPath is "abc", the URL becomes userV2 followed by "/abc". The URL must be
        // set before super.toCoreRequest builds the request.
        coreRequest.url = "${UrlManager.SocialApi.userV2}/$subPath"
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserExResponse(coreResponse)
    }

    class UserExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var type = ""
        var uid = ""
        var id = ""
        var name = ""
        var country = ""
        var picture = ""
        var comment = ""
        var cached = false

        var isTestAccount = false

        init {
            if (isSuccess) {
                try {
                    type = contentJSONObject.optString("type")
                    uid = contentJSONObject.optString("uid")
                    id = contentJSONObject.optString("id")
                    name = contentJSONObject.optString("name")
                    country = contentJSONObject.optString("country")
                    picture = contentJSONObject.optString("picture")
                    comment = contentJSONObject.optString("comment")
                    cached = contentJSONObject.optBoolean("cached")

                    // Only the integer 1 counts as a test account; a missing key reads as 0, and
                    // any other number, such as 2, gives false.
                    isTestAccount = contentJSONObject.optInt("is_test_account") == 1
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
