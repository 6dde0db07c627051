/*
 * Submits a player's real name and ID number, with appid, player id and game language, to
 * chinaVerifyRealName. Its response adds a token and a phone-verified flag read from the reply's
 * data object.
 */
package com.galvivo.protocol.chinaapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class ChinaVerifyRealName : ChinaApi() {
    lateinit var response: ChinaVerifyRealNameResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_realname)
        jsonBody.put(HiveKeys.KEY_id_no)
        jsonBody.put(HiveKeys.KEY_game_language)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ChinaApi.chinaVerifyRealName
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ChinaVerifyRealNameResponse(coreResponse)
    }

    class ChinaVerifyRealNameResponse(coreResponse: Response) : ChinaApiResponse(coreResponse) {
        var token: String = ""
        var isPhoneVerified: Boolean = false

        init {
            // This init runs after ChinaApiResponse's init, so isSuccess already reflects
            // result_code. On failure, token stays empty and isPhoneVerified stays false.
            if (isSuccess) {
                try {
                    val data = contentJSONObject.optJSONObject("data")
                    // A reply with no data object leaves both fields at their defaults while
                    // isSuccess stays true.
                    if (data != null) {
                        token = data.optString("token")
                        isPhoneVerified = data.optBoolean("is_phone_verified")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Resetting resultCode makes isSuccess false even though result_code was 0.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
