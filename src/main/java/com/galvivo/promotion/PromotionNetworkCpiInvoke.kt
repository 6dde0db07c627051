/*
 * Each call returns a new Cpi request, created reflectively through its no-argument constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Cpi


object CpiInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Cpi::class.java.getDeclaredConstructor().newInstance()
    }
}
