/*
 * Creates a new GetPolicy request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetPolicy

object AuthV4NetworkGetPolicyInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return GetPolicy::class.java.getDeclaredConstructor().newInstance()
    }
}
