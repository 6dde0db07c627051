/*
 * Sends a login-center update request built from six keys, including update_vid, and targets the
 * update URL. It parses a successful reply into the account vid, the sessionkey and an
 * authorization code. All three stay empty strings unless isSuccess is true.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Update : LoginCenter() {
    lateinit var response: UpdateResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_update_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.update
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UpdateResponse(coreResponse)
    }

    class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        /**
         * This is read from the reply's vid field, not from the update_vid key that was sent.
         */
        var accountVid = ""
        var accountSessionkey = ""
        var authorizationCode = ""

        init {
            if (isSuccess) {
                try {
                    // The fields are filled in order, so an exception partway through leaves the
                    // earlier ones set and the later ones empty. The catch then sets errno to -1
                    // and puts the exception text in error.
                    accountVid = contentJSONObject.optString("vid")
                    accountSessionkey = contentJSONObject.optString("sessionkey")
                    authorizationCode = contentJSONObject.optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
