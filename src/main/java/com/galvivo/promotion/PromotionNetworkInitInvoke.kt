/*
 * Each call returns a new Init request, created reflectively through its no-argument constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Init


object InitInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Init::class.java.getDeclaredConstructor().newInstance()
    }
}
