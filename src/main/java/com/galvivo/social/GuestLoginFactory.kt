/*
 * Builds a new GuestLogin request through its no-argument constructor, by reflection, each time
 * this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestLogin

object GuestLoginFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GuestLogin::class.java.getDeclaredConstructor().newInstance()
    }
}
