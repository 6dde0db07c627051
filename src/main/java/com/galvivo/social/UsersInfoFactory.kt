/*
 * Builds a new UsersInfo request through its no-argument constructor, by reflection, each time
 * this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.UsersInfo

object UsersInfoFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UsersInfo::class.java.getDeclaredConstructor().newInstance()
    }
}
