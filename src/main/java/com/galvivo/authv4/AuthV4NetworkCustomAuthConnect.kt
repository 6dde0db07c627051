/*
 * A no-argument factory that returns a fresh CustomAuthConnect request, created by reflection, on
 * each invoke.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.CustomAuthConnect

object AuthV4NetworkCustomAuthConnect : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        CustomAuthConnect::class.java.getDeclaredConstructor().newInstance()
}
