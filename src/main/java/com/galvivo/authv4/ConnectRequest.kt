/*
 * Factory whose invoke reflectively instantiates Connect through its no-argument constructor, one
 * per call.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Connect

internal object ConnectRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Connect::class.java.getDeclaredConstructor().newInstance()
}
