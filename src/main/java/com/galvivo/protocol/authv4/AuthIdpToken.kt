/*
 * Requests an identity-provider token. It sends the same base fields as AuthIdp plus the idp code,
 * idp id and redirect URI to the authIdpToken URL. The reply's "data" object is then split into
 * idp id, user id and token strings. The nested IdpResponse is a separate class from
 * AuthIdp.IdpResponse, despite the shared name.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

@Suppress("unused")
class AuthIdpToken : AuthV4() {
    lateinit var response: IdpResponse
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
        // These three keys are what set this body apart from AuthIdp's.
        jsonBody.put(HiveKeys.KEY_idp_code)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_redirect_uri)
    }

    //============================================================
    // Internal method
    //============================================================
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdpToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdpResponse(coreResponse)
    }

    //============================================================
    // Response
    //============================================================
    class IdpResponse : AuthV4Response {
        /**
         * The three string fields stay null when the reply failed or has no "data" object. Inside
         * "data", optString gives an empty string for a missing key rather than null.
         */
        var idpId: String? = null
        var idpUserId: String? = null
        var idpToken: String? = null
        var data: JSONObject? = null
        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        idpId = it.optString("idp_id")
                        idpUserId = it.optString("idp_user_id")
                        idpToken = it.optString("idp_token")
                    }
                } catch (e: Exception) {
                    // On an exception, resultCode becomes -1 and resultMsg holds the exception
                    // text, replacing the base result. Any fields set before the throw keep their
                    // values.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
