/*
 * Builds a new AcaGetAuthToken request through its no-argument constructor each time this object
 * is invoked.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

object AcaGetAuthTokenFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
    }
}
