package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Review

import t9.a_2

object ReviewInvoke : a_2 {
    /**
     * Builds a fresh Review request on every call.
     */
    override fun invoke(): ProtocolRequest {
        // Throws at runtime if Review has no accessible no-argument constructor.
        return Review::class.java.getDeclaredConstructor().newInstance()
    }
}
