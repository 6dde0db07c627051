/*
 * Sends a sign-in request carrying device and app details plus agreement to the signIn URL.
 * SignInResponse reads the data object, the policy flag age_gate_u13 and the top-level
 * authorization_code. It copies the flag into the shared Configuration, so other code sees the
 * value from the latest sign-in.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class SignIn: AuthV4() {
    class SignInResponse(coreResponse: Response) : AuthV4Response(coreResponse) {

        var authorizationCode: String = ""
        var data: JSONObject? = null
        var ageGateU13 = false

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    // A missing policy object leaves ageGateU13 false, and that false is still
                    // written to Configuration, so a reply without policy clears a flag set by an
                    // earlier sign-in.
                    contentJSONObject.optJSONObject("policy")?.run {
                        ageGateU13 = optBoolean("age_gate_u13",false)
                    }
                    Configuration.ageGateU13 = ageGateU13
                    // authorization_code is read from the top level of content, not from data;
                    // optString yields an empty string when it is absent.
                    authorizationCode = contentJSONObject.optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog("$e",Logger.LogType.Warning)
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
        jsonBody.put(HiveKeys.KEY_agreement)
    }

    lateinit var response: SignInResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }
}
