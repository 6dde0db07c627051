/*
 * Builds a new GuestGenerate request through its no-argument constructor, by reflection, each time
 * this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.GuestGenerate

object GuestGenerateFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return GuestGenerate::class.java.getDeclaredConstructor().newInstance()
    }
}
