/*
 * Creates a new AcaGetAuthToken request through its no-argument constructor each time a Protocol
 * invokes it for login.
 */
package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaGetAuthToken

object SocialDialogLoginAuthTokenFactory: () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return AcaGetAuthToken::class.java.getDeclaredConstructor().newInstance()
    }
}
