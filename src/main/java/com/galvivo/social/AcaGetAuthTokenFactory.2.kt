package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

/**
 * Each invocation builds a new AcaGetAuthToken through its no-arg constructor by reflection.
 */
internal object AcaGetAuthTokenFactory : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
}
