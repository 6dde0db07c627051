/*
 * Creates a new SignIn request object on each call; signIn hands this object to Protocol as its
 * request factory.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignIn

object AuthV4NetworkSignInInvoke : Function0<ProtocolRequest> {
    override fun invoke(): ProtocolRequest {
        return SignIn::class.java.getDeclaredConstructor().newInstance()
    }
}
