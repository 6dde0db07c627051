/*
 * Builds a new GuestKey request through its no-argument constructor, by reflection, each time this
 * is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestKey

object GuestKeyFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GuestKey::class.java.getDeclaredConstructor().newInstance()
    }
}
