/*
 * Each call returns a new IncreaseCount request, built reflectively; reflection throws if no
 * no-argument constructor exists.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.IncreaseCount


object IncreaseCountInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return IncreaseCount::class.java.getDeclaredConstructor().newInstance()
    }
}
