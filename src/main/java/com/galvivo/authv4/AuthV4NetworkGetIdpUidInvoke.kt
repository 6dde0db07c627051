/*
 * Creates a new GetIdpUid request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetIdpUid

object AuthV4NetworkGetIdpUidInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return GetIdpUid::class.java.getDeclaredConstructor().newInstance()
    }
}
