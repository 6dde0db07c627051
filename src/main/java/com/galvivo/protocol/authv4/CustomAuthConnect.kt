/*
 * Sends the custom auth key to its own AuthV4 endpoint, with the same encryption, signing and
 * header handling as the other AuthV4 requests. Unlike Blacklist and Connect, it sends
 * KEY_hive_country in place of KEY_country. CustomAuthConnectResponse adds to the shared result
 * parsing by pulling player_id, idp_user_id and idp_id out of the decrypted data object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class CustomAuthConnect : AuthV4() {
    lateinit var response: CustomAuthConnectResponse
        private set

    init {
        jsonBody.run {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)
            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_device_model)
            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_player_id)
            put(HiveKeys.KEY_custom_auth_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.customAuthConnect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = CustomAuthConnectResponse(coreResponse)
    }

    class CustomAuthConnectResponse(coreResponse: Response) : AuthV4.AuthV4Response(coreResponse) {
        var playerId: Long = 0L
        var idpUserId = ""
        var idpId = ""
        var data: JSONObject? = null

        init {
            try {
                // When data is absent, the three fields keep their defaults of 0 and empty
                // strings. When data is present, optLong and optString give 0 and "" for any
                // missing key.
                data = contentJSONObject.optJSONObject("data")
                data?.let { data ->
                    playerId = data.optLong("player_id")
                    idpUserId = data.optString("idp_user_id")
                    idpId = data.optString("idp_id")
                }
            } catch (e: Exception) {
                // Any exception forces resultCode to -1, which makes isSuccess false even if
                // result_code was 0.
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
