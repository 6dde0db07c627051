/*
 * Stateless factory: every call reflectively constructs a new AgreementDetermineBasePlayer, which
 * therefore must declare a no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

internal object AgreementDetermineBasePlayerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        AgreementDetermineBasePlayer::class.java.getDeclaredConstructor().newInstance()
}
