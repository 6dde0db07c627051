package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialapi.AcaUserQuitRequest

import t9.a_2

/**
 * Produces an AcaUserQuitRequest, reflectively, through its no-arg constructor.
 */
object UserDeleteFactory: a_2 {
    /**
     * Each call returns a new request rather than a shared one.
     */
    override fun invoke(): ProtocolRequest {
        return AcaUserQuitRequest::class.java.getDeclaredConstructor()
            .newInstance() as ProtocolRequest
    }
}
