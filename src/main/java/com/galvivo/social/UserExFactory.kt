/*
 * Builds a new UserEx request through its no-argument constructor, by reflection, each time this
 * is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UserEx

object UserExFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UserEx::class.java.getDeclaredConstructor().newInstance()
    }
}
