/*
 * Builds a new GetPlayer request per invocation using reflection on the class's no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.GetPlayer

// MARK: Profile API

internal object GetPlayerRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetPlayer::class.java.getDeclaredConstructor().newInstance()
}
