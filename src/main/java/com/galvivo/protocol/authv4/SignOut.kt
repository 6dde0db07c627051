/*
 * Builds the AuthV4 sign-out call. The JSON body is given the appid, did and player id keys
 * through the core put extension. toCoreRequest sets the sign-out URL and then lets the parent
 * produce the Request. toResponse lets the parent handle the reply first and then wraps it.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class SignOut : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.AuthV4.signOut
        return super.toCoreRequest()
    }

    /**
     * This is only assigned in toResponse, so reading it before a reply arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: SignOutResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = SignOutResponse(coreResponse)
    }

    internal class SignOutResponse(coreResponse: Response) : AuthV4Response(coreResponse)
}
