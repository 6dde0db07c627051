/*
 * Builds an AuthV4 request with app, device and locale fields and sends it to the authIdp URL
 * under UrlManager.AuthCP. The reply's "data" object is kept as raw JSON. toResponse must run
 * before response is read, because response is lateinit and assigned only there.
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
class AuthIdp : AuthV4() {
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
    }

    //============================================================
    // Internal method
    //============================================================
    override fun toCoreRequest(): Request {
        // This URL comes from the AuthCP group, not from UrlManager.AuthV4 as in AuthIdpToken.
        coreRequest.url = UrlManager.AuthCP.authIdp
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
         * Stays null when the reply failed, has no "data" key, or holds something other than an
         * object under it.
         */
        var data: JSONObject? = null
        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                }
                catch (e: Exception) {
                    // A parse error overwrites the base result with code -1 and the exception
                    // text.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
