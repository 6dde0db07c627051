/*
 * Requests the list of identity providers for the device, registering ten body keys, including the
 * agreement key, at construction and setting the idp URL in toCoreRequest. Parsing the reply has a
 * side effect: it updates the shared Configuration.ageGateU13 flag, so other code reading that
 * flag sees the value from the latest successfully parsed Idp reply.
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

class Idp : AuthV4() {
    lateinit var response: IdpResponse

    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var data: JSONArray? = null
        var ageGateU13: Boolean = false

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONArray("data")
                    // A missing policy object and a missing age_gate_u13 key both yield false, and
                    // that value overwrites the shared Configuration flag. An unsuccessful reply
                    // leaves the flag untouched.
                    val policyObject = contentJSONObject.optJSONObject("policy")
                    ageGateU13 = policyObject?.optBoolean("age_gate_u13", false) ?: false
                    Configuration.ageGateU13 = ageGateU13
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
        jsonBody.put(HiveKeys.KEY_agreement)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.idp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }
}
