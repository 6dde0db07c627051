/*
 * Sends a sign-in request for a given player_id, together with device and app details and
 * agreement, to the signInPlayer URL. Unlike the other sign-in replies, SignInPlayerResponse
 * expects data to be a JSON array. It also copies age_gate_u13 from policy into the shared
 * Configuration and reads authorization_code from the top level.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

internal class SignInPlayer: AuthV4() {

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
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    class SignInPlayerResponse(coreResponse: Response) : AuthV4Response(coreResponse) {

        var authorizationCode: String = ""
        var data: JSONArray? = null
        var ageGateU13 = false

        init {
            if (isSuccess) {
                try {
                    // optJSONArray gives null when data is absent or is an object rather than an
                    // array, so data stays null in that case.
                    contentJSONObject.optJSONArray("data")?.run {
                        data = this
                    }
                    contentJSONObject.optJSONObject("policy")?.run {
                        ageGateU13 = optBoolean("age_gate_u13",false)
                    }
                    Configuration.ageGateU13 = ageGateU13
                    authorizationCode = contentJSONObject.optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog("$e",Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SignInPlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }
}
