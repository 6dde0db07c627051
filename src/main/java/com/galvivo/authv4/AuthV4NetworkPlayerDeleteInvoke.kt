/*
 * Creates a new PlayerDelete request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.PlayerDelete

object AuthV4NetworkPlayerDeleteInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return PlayerDelete::class.java.getDeclaredConstructor().newInstance()
    }
}
