/*
 * Each call returns a new MoreGamesClick request, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.MoreGamesClick


object MoreGamesClickInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGamesClick::class.java.getDeclaredConstructor().newInstance()
    }
}
