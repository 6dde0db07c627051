/*
 * Creates a new AuthIdp request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdp

object AuthV4NetworkGetAuthIdpInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return AuthIdp::class.java.getDeclaredConstructor().newInstance()
    }
}
