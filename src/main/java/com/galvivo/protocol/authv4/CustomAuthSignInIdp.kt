/*
 * Sends app, device, locale, custom auth key and agreement fields to
 * UrlManager.AuthV4.customAuthSignInIdp and parses the reply into a nested response object. The
 * caller gets the core request from toCoreRequest and passes the reply back through toResponse.
 * toResponse must run before response is read. A successful parse also writes the age-gate flag
 * into the shared Configuration.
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

class CustomAuthSignInIdp : AuthV4() {
    init {
        // Only key names are passed to the core put extension here; this class never sets their
        // values itself.
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_custom_auth_key)
        jsonBody.put(HiveKeys.KEY_agreement)
    }

    internal override fun toCoreRequest(): Request {
        // The URL is assigned before the base call, so the request the base class returns carries
        // this endpoint.
        coreRequest.url = UrlManager.AuthV4.customAuthSignInIdp
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        // Base handling of the reply runs first. Because response is lateinit, reading it before
        // this line has run throws.
        super.toResponse(coreResponse)
        response = CustomAuthSignInIdpResponse(coreResponse)
    }

    //response
    lateinit var response: CustomAuthSignInIdpResponse
        private set

    class CustomAuthSignInIdpResponse(coreResponse: Response): AuthV4Response(coreResponse) {
        //for success=true
        var authorizationCode: String = ""      //authorization_code
        var list: JSONArray? = null             //data["list"]
        var data: JSONObject? = null
        var ageGateU13: Boolean = false         //policy["age_gate_u13"]

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        // run hands back the data object itself, so data is null when the key is
                        // missing and list then stays null too.
                        data = optJSONObject("data")?.run {
                            list = optJSONArray("list")
                            this
                        }
                        // A missing policy object and a missing flag both end as false, one
                        // through optBoolean's default and the other through the elvis.
                        ageGateU13 = optJSONObject("policy")?.run {
                            optBoolean("age_gate_u13", false)
                        } ?: false
                        // The flag is written to shared Configuration on every successful parse,
                        // so a reply without policy resets it to false.
                        Configuration.ageGateU13 = ageGateU13
                        // optString gives an empty string when authorization_code is absent, which
                        // matches the field's default.
                        authorizationCode = optString("authorization_code")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any exception during parsing turns the reply into a failure with code -1.
                    // Fields assigned before the throw keep their values.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
