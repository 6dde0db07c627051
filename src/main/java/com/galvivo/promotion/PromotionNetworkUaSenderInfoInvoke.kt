/*
 * Each call returns a new UaSenderInfo request, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.UaSenderInfo


object UaSenderInfoInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UaSenderInfo::class.java.getDeclaredConstructor().newInstance()
    }
}
