/*
 * Fetches the policy state for a player. Four body keys are registered at construction,
 * toCoreRequest sets the getPolicy URL, and toResponse builds a typed reply that callers read
 * through response once it is assigned.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GetPolicy : AuthV4() {
    lateinit var response: GetPolicyResponse

    class GetPolicyResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var playerId = ""
        var idpUserId = ""
        var isPolicy = false
        var url = ""
        var data: JSONObject? = null

        /**
         * The fields keep their defaults (empty strings, isPolicy false) when the reply is
         * unsuccessful or has no data object. The org.json opt getters also fall back to these
         * defaults for single missing keys; for example, a data object without is_policy yields
         * isPolicy false.
         */
        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        playerId = it.optString("player_id")
                        idpUserId = it.optString("idp_user_id")
                        isPolicy = it.optBoolean("is_policy")
                        url = it.optString("url")
                    }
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
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_policy_type)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getPolicy
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPolicyResponse(coreResponse)
    }
}
