/*
 * Builds a new SignOut request through reflection on each invocation, for callers that take a
 * request factory.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignOut

internal object SignOutRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignOut::class.java.getDeclaredConstructor().newInstance()
    }
}
