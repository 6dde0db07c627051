/*
 * Each call returns a new Login request, created reflectively through its no-argument constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Login


object LoginInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Login::class.java.getDeclaredConstructor().newInstance()
    }
}
