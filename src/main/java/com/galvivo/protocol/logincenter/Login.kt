/*
 * Sends country, language, vid, sessionkey, platform, uid and token to the login URL. The
 * decrypted reply gives an account vid, a sessionkey, an authorization code and a url. LoginCenter
 * supplies the shared keys and encryption, and response exists only after toResponse.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Login
 */
class Login : LoginCenter() {

    init {
        jsonBody.apply {
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid)
            put(HiveKeys.KEY_token)
        }
    }

    /**
     * The URL must be set before super runs, because the base method encrypts the body and returns
     * the finished request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.login
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: LoginResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LoginResponse(coreResponse)
    }

    /**
     * LoginResponse
     */
    class LoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var accountVid = ""
        var accountSessionkey = ""
        var authorizationCode = ""
        var url = ""
        init {
            // These fields are read whatever errno says; optString gives an empty string for any
            // key that is absent.
            try {
                accountVid = contentJSONObject.optString("vid")
                accountSessionkey = contentJSONObject.optString("sessionkey")
                authorizationCode = contentJSONObject.optString("authorization_code")
                url = contentJSONObject.optString("url")
            } catch (e: Exception) {
                // A failure here overrides the errno the base parsed, setting it to -1 with the
                // exception text.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

}
