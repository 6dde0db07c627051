package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.Users

import t9.a_2

/**
 * Builds each request reflectively, so the request class needs a no-arg constructor.
 */
object UsersFactory: a_2 {
    /**
     * Each call returns a new request rather than a shared one.
     */
    override fun invoke(): ProtocolRequest {
        return Users::class.java.getDeclaredConstructor().newInstance() as ProtocolRequest
    }
}
