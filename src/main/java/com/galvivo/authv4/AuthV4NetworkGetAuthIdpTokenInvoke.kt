/*
 * Creates a new AuthIdpToken request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdpToken

object AuthV4NetworkGetAuthIdpTokenInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return AuthIdpToken::class.java.getDeclaredConstructor().newInstance()
    }
}
