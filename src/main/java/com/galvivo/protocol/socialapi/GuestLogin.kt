/*
 * Logs in as a guest and extracts the authorization code from the reply. The request goes to the
 * guest login URL, and SocialApi encodes the body; GuestLoginResponse is built after the base has
 * parsed error_code and error_msg.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GuestLogin : SocialApi() {

    /**
     *  error code:
     *  0   성공 new guest id
     *  1   성공 guest id
     *  2	DB Error
     *  3	계정생성 실패/계정 삭제된 계정
     *  1000	잘못된 파라메터
     *  1002	먼저 가입한 guest 또는 email 로그인이 필요합니다.
     *  1003	사용중지 guest 입니다.
     *
     *  return value:
     *  authorization_code:
     *  type: guest/auth
     */
    lateinit var response: GuestLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestLogin

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GuestLoginResponse(coreResponse)
    }

    class GuestLoginResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        var jsonResponseData: JSONObject = JSONObject()

        var authorizationCode = ""

        init {
            // Error codes 1 and 2300 are parsed like success: error_code 1 leaves isSuccess false
            // yet still fills authorizationCode and tags type guest/auth. Any other code leaves
            // authorizationCode empty.
            if (isSuccess || errorCode == 1 || errorCode == 2300) {
                try {
                    jsonResponseData = contentJSONObject
                    if (jsonResponseData.has("type")) {
                        jsonResponseData.remove("type")
                    }
                    jsonResponseData.put("type", "guest/auth")
                    // optString gives an empty string when authorization_code is absent, so an
                    // empty code does not mean an exception occurred.
                    authorizationCode = jsonResponseData.optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }


}
