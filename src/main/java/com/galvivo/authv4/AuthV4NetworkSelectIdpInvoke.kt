/*
 * Creates a new SelectIdp request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SelectIdp

object AuthV4NetworkSelectIdpInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return SelectIdp::class.java.getDeclaredConstructor().newInstance()
    }
}
