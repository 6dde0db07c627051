/*
 * Builds a new AcaUserQuitRequest through its no-argument constructor, by reflection, each time
 * this object is invoked as a supplier.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaUserQuitRequest

object UserDeleteFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AcaUserQuitRequest::class.java.getDeclaredConstructor()
            .newInstance()
    }
}
