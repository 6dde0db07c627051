/*
 * Sends a login-center sign-out with the appid, did, vid and sessionkey keys passed to
 * jsonBody.put. SignOutResponse adds no fields to LoginCenterResponse, so callers read only the
 * base result.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class SignOut : LoginCenter() {
    /**
     * This is unset until toResponse runs.
     */
    lateinit var response: SignOutResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_sessionkey)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.signOut
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SignOutResponse(coreResponse)
    }

    class SignOutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)
}
