/*
 * Requests OAuth tokens: the body gets appid, did, client_id and grant_type, and toCoreRequest
 * aims it at the oauthToken URL. toResponse wraps the reply in OauthTokenResponse, which pulls
 * access_token and refresh_token from the data object.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class OauthToken: AuthV4() {

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_client_id)
        jsonBody.put(HiveKeys.KEY_grant_type)
    }

    class OauthTokenResponse(coreResponse: Response) : AuthV4Response(coreResponse) {

        var accessToken: String = ""
        var refreshToken: String = ""
        var data : JSONObject? = null

        init {
            if (isSuccess) {
                // runCatching traps any Throwable, not only Exception, and rewrites the result to
                // code -1 with the error text; both tokens stay empty if data is missing.
                runCatching {
                    data = contentJSONObject.optJSONObject("data")?.apply {
                        accessToken = optString("access_token")
                        refreshToken = optString("refresh_token")
                    }
                }.onFailure {
                    Logger.protocolLog("$it",Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $it"
                }
            }
        }
    }

    /**
     * Reading response before toResponse has run throws, because the field is lateinit.
     */
    lateinit var response: OauthTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.oauthToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OauthTokenResponse(coreResponse)
    }
}
