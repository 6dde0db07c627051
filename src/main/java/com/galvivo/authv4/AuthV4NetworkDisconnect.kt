/*
 * A function object whose each invoke returns a new Disconnect request built by reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Disconnect

object AuthV4NetworkDisconnect : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        Disconnect::class.java.getDeclaredConstructor().newInstance()
}
