package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Badge

import t9.a_2

object BadgeInvoke : a_2 {
    /**
     * Builds a new request each call via the no-argument constructor.
     */
    override fun invoke(): ProtocolRequest {
        // Throws at runtime if Badge lacks an accessible no-argument constructor.
        return Badge::class.java.getDeclaredConstructor().newInstance()
    }
}
