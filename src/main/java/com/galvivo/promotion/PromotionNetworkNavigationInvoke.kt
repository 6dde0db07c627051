/*
 * Each call returns a new newsv2 Navigation request, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.newsv2.Navigation


object NavigationInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Navigation::class.java.getDeclaredConstructor().newInstance()
    }
}
