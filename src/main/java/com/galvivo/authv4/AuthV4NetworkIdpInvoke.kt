/*
 * Creates a new Idp request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Idp

object AuthV4NetworkIdpInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return Idp::class.java.getDeclaredConstructor().newInstance()
    }
}
