/*
 * Builds the login-center OAuth token request and reads the tokens from its reply. The constructor
 * passes seven keys to jsonBody.put. toCoreRequest points the request at the oauthToken URL, and
 * toResponse wraps the reply in OauthTokenResponse. OauthTokenResponse reads the access and
 * refresh tokens only when isSuccess is true.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class OauthToken : LoginCenter() {
    /**
     * Only toResponse sets this, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: OauthTokenResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_grant_type)
        jsonBody.put(HiveKeys.KEY_client_id)
        jsonBody.put(HiveKeys.KEY_authorization_code)
        jsonBody.put(HiveKeys.KEY_code_verifier)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.oauthToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = OauthTokenResponse(coreResponse)
    }

    class OauthTokenResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accessToken = ""
        var refreshToken = ""

        init {
            // On a failed reply both tokens stay empty strings.
            if (isSuccess) {
                try {
                    accessToken = contentJSONObject.optString("access_token")
                    refreshToken = contentJSONObject.optString("refresh_token")
                } catch (e: Throwable) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }

    }

}
