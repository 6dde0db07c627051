/*
 * Sends country, language, vid and sessionkey to the guestLogin URL, and reads a vid, a sessionkey
 * and an authorization code from the decrypted reply. LoginCenter supplies the shared keys and the
 * encryption, and toResponse must run before response is read.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * GuestLogin
 */
class GuestLogin : LoginCenter() {

    init {
        jsonBody.apply {
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_language)
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
        }
    }

    /**
     * Setting the URL before calling super matters, since the base method builds the encrypted
     * body and returns the finished request.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.guestLogin
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GuestLoginResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GuestLoginResponse(coreResponse)
    }

    /**
     * GuestLoginResponse
     */
    class GuestLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var guestVid = ""
        var guestSessionkey = ""
        var authorizationCode = ""

        init {
            // These fields are read whatever errno says; optString leaves a field empty when its
            // key is absent.
            try {
                guestVid = contentJSONObject.optString("vid")
                guestSessionkey = contentJSONObject.optString("sessionkey")
                authorizationCode = contentJSONObject.optString("authorization_code")
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

}
