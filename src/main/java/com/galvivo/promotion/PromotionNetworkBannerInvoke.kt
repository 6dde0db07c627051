/*
 * Each call returns a new Banner request, created reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.Banner


object BannerInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Banner::class.java.getDeclaredConstructor().newInstance()
    }
}
