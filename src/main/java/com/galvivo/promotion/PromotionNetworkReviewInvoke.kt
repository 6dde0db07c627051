/*
 * Each call returns a new Review request, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Review


object ReviewInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Review::class.java.getDeclaredConstructor().newInstance()
    }
}
