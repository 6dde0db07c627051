/*
 * Requests user profile data for a uid list and exposes the returned data array. The init seeds
 * jsonBody with the uid_list key before any caller adds to it. The response keeps result_code and
 * data only when result_code is 0.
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
 * <설명>
 * 유저의 프로필 정보[성별, 나이, 연동항목, 본인인증여부]를 반환한다
 * <수신>
 * result_code === 0 ? 성공(데이터 수신)
 * result_code === -1 ? 데이터 없음
 */
class ProfileGetUser : SocialApi() {

    /*
    JSONObject
       long uid_list
    */

    lateinit var response: ProfileGetUserResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_uid_list)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = ProfileGetUserResponse(coreResponse)
    }

    class ProfileGetUserResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        /*
        JSONObject
        result_code  0(성공) or -1(실패 or 예외) */
        var resultCode = -1

        /*
        JSONArray
        data */
        var dataListJsonArray: JSONArray? = null

        init {
            // A missing result_code counts as -1, so resultCode stays -1 and dataListJsonArray
            // stays null.
            if (contentJSONObject.optInt("result_code", -1) == 0) {
                try {
                    // optJSONArray returns null when data is absent or not an array.
                    dataListJsonArray = contentJSONObject.optJSONArray("data")
                    resultCode = contentJSONObject.optInt("result_code")
                    // errorCode is overwritten with result_code: a reply with error_code 5 but
                    // result_code 0 ends with errorCode 0 and isSuccess true.
                    errorCode = resultCode
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }

}
