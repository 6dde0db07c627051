/*
 * Each call returns a new ReviewClick request, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.ReviewClick


object ReviewClickInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return ReviewClick::class.java.getDeclaredConstructor().newInstance()
    }
}
