/*
 * Fetches the current user's profile through the userMeV2 URL with an empty request body. The
 * steps run in a fixed order: toCoreRequest fixes the URL before SocialApi builds the request, and
 * toResponse lets the base class process the reply before wrapping it in UserMeExResponse. The
 * wrapper reads its fields from the content JSON only on success, so a failed call leaves them all
 * at "" or false.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/**
 * 내 프로필 정보를 조회한다.
 */
internal class UserMeEx : SocialApi() {
    /**
     * Private setter and lateinit: only toResponse assigns it, and access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: UserMeExResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.userMeV2
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UserMeExResponse(coreResponse)
    }

    class UserMeExResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        var uid = ""
        var id = ""
        var name = ""
        var email = ""
        var fbid = ""
        var picture = ""
        var country = ""
        var birthday = ""
        var gender = ""
        var comment = ""
        var isTestAccount = false
        var cached = false

        init {
            if (isSuccess) {
                try {
                    uid = contentJSONObject.optString("")
                    id = contentJSONObject.optString("")
                    name = contentJSONObject.optString("")
                    email = contentJSONObject.optString("")
                    fbid = contentJSONObject.optString("")
                    picture = contentJSONObject.optString("")
                    country = contentJSONObject.optString("")
                    birthday = contentJSONObject.optString("")
                    gender = contentJSONObject.optString("")
                    comment = contentJSONObject.optString("")
                    isTestAccount = contentJSONObject.optInt("") != 0
                    cached = contentJSONObject.optBoolean("")
                } catch (e: Exception) {
                    // Any exception while reading is logged as a warning and recorded as errorCode
                    // -1 with the message prefixed "[Exception]". Fields already copied keep their
                    // values.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
