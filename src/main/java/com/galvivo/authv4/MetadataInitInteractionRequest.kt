/*
 * Factory that reflectively creates a new MetadataInitInteraction per call; reflection exceptions
 * propagate to the caller.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.MetadataInitInteraction

internal object MetadataInitInteractionRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        MetadataInitInteraction::class.java.getDeclaredConstructor().newInstance()
}
