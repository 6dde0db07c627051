/*
 * Each call returns a new UaUser request, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.UaUser


object UaUserInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return UaUser::class.java.getDeclaredConstructor().newInstance()
    }
}
