/*
 * Creates a new IsGamerId request object on each call, reflectively, through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.IsGamerId

object AuthV4NetworkIsGamerIdInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return IsGamerId::class.java.getDeclaredConstructor().newInstance()
    }
}
