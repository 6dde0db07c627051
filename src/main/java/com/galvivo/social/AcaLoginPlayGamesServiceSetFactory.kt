/*
 * Builds a new AcaLoginPlayGamesServiceSet request through its no-argument constructor, by
 * reflection, each time this object is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesServiceSet

object AcaLoginPlayGamesServiceSetFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AcaLoginPlayGamesServiceSet::class.java.getDeclaredConstructor().newInstance()
    }
}
