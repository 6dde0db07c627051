/*
 * Each call returns a new MoreGames request, built reflectively; a missing no-argument constructor
 * makes it throw.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.MoreGames


object MoreGamesInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return MoreGames::class.java.getDeclaredConstructor().newInstance()
    }
}
