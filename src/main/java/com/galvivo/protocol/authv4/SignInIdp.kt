/*
 * Sends a sign-in request through an external IdP: device and app details, agreement, and the IdP
 * app id, user id, id, token and is_email flag go to the signInIdp URL. SignInIdpResponse keeps
 * the data object and its list array, copies age_gate_u13 from policy into the shared
 * Configuration, and reads authorization_code from the top level. toResponse must run before
 * response is read.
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
import org.json.JSONObject

internal class SignInIdp: AuthV4() {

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
        jsonBody.put(HiveKeys.KEY_idp_appid)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
        jsonBody.put(HiveKeys.KEY_is_email)
    }

    class SignInIdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {

        var authorizationCode: String = ""
        var list: JSONArray? = null
        var data: JSONObject? = null
        var ageGateU13 = false

        init {
            if (isSuccess) {
                try {
                    // list is read only when data exists, so a reply without data leaves both
                    // null. A data object with no list array, or with list of another type, gives
                    // a null list.
                    contentJSONObject.optJSONObject("data")?.run {
                        data = this
                        list = optJSONArray("list")
                    }
                    contentJSONObject.optJSONObject("policy")?.run {
                        ageGateU13 = optBoolean("age_gate_u13",false)
                    }
                    // This line runs on every successful parse, so a reply lacking policy resets
                    // the shared flag to false.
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

    lateinit var response: SignInIdpResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }
}
