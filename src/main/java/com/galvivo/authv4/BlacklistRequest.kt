/*
 * Produces a new Blacklist request per call; a missing no-argument constructor throws
 * NoSuchMethodException here.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Blacklist

// MARK: AuthV4

internal object BlacklistRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = Blacklist::class.java.getDeclaredConstructor().newInstance()
}
