/*
 * Builds a new SocialConnect request through its no-argument constructor, by reflection, each time
 * this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.SocialConnect

object SocialConnectFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SocialConnect::class.java.getDeclaredConstructor().newInstance()
    }
}
