/*
 * Requests a session from the membership endpoint: the constructor calls put for eleven HiveKeys
 * entries on jsonBody, and Membership then signs and encrypts the body. GetSessionResponse pulls
 * session_key and member from the data object of the decrypted reply. response is assigned only in
 * toResponse.
 */
package com.galvivo.protocol.membership

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetSession: Membership() {
    lateinit var response: GetSessionResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_player_token)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        // Only the URL is set here; signing and encryption happen in Membership.toCoreRequest.
        coreRequest.url = UrlManager.Membership.getSession
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = GetSessionResponse(coreResponse)
    }

    class GetSessionResponse(coreResponse: com.galvivo.core.Response): MembershipResponse(coreResponse) {
        var hiveSession: String = ""
        var memberSession: String = ""
        var data: JSONObject? = null

        init {
            // isSuccess is already settled by the init of MembershipResponse, which runs first, so
            // these fields stay empty unless result_code was 0.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // Without a data object, both session strings stay empty.
                    if (data != null) {
                        hiveSession = data!!.optString("session_key")
                        memberSession = data!!.optString("member")
                    }
                } catch (ex: Exception) {
                    Logger.protocolLog(ex.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $ex"
                }
            }
        }
    }
}
