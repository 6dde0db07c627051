/*
 * Builds a new DeviceRegistered request through its no-argument constructor, by reflection, each
 * time this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.DeviceRegistered

object DeviceRegisteredFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return DeviceRegistered::class.java.getDeclaredConstructor().newInstance()
    }
}
