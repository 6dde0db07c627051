/*
 * Requests the identity-provider user ids for a player. Twelve body keys are registered at
 * construction, toCoreRequest targets the getIdpUid URL, and toResponse exposes the reply's data
 * array through response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetIdpUid : AuthV4() {
    lateinit var response: GetIdpUidResponse

    /**
     * data is taken only from a successful reply and stays null when the data field is missing or
     * is not an array. An exception while reading it sets resultCode to -1 and records the
     * exception in resultMsg.
     */
    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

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
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Must run before response is read, because the lateinit property is unset until here.
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }
}
