/*
 * Reflectively constructs a new Integration each time this function object is invoked.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.Integration

internal object IntegrationRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Integration::class.java.getDeclaredConstructor().newInstance()
}
