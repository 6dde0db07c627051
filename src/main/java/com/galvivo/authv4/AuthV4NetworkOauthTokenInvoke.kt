/*
 * Creates a new OauthToken request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.OauthToken

object AuthV4NetworkOauthTokenInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return OauthToken::class.java.getDeclaredConstructor().newInstance()
    }
}
