/*
 * Sends vid and sessionkey to the logout URL. The reply carries only the errno, error and block
 * fields that LoginCenterResponse parses.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Logout
 */
class Logout : LoginCenter() {

    init {
        jsonBody.apply {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.logout
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: LogoutResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = LogoutResponse(coreResponse)
    }

    /**
     * LogoutResponse
     */
    class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse)

}
