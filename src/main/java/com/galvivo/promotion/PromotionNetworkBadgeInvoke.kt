/*
 * Each call returns a new Badge request, created reflectively through its no-argument constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Badge


object BadgeInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Badge::class.java.getDeclaredConstructor().newInstance()
    }
}
