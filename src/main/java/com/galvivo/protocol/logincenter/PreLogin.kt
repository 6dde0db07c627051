/*
 * Calls the login-center pre-login endpoint and exposes vid, platform and uid from a successful
 * reply. Unlike the other requests here, it passes no keys to jsonBody.put. The response property
 * is set in toResponse and must not be read before that.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class PreLogin : LoginCenter() {
    lateinit var response: PreLoginResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.preLogin
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PreLoginResponse(coreResponse)
    }

    class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        var vid = ""
        var platform = ""
        var uid = ""

        init {
            // On a failed reply all three fields stay empty strings.
            if (isSuccess) {
                try {
                    vid = contentJSONObject.optString("vid")
                    platform = contentJSONObject.optString("platform")
                    uid = contentJSONObject.optString("uid")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
