/*
 * Each invocation creates a new AddSetInfo reflectively, so callers never share request objects.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddSetInfo

internal object AddSetInfoRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddSetInfo::class.java.getDeclaredConstructor().newInstance()
}
