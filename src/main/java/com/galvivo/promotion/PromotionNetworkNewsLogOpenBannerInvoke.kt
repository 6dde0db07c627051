/*
 * Each call returns a new NewsLogOpenBanner request, created reflectively through its no-argument
 * constructor instance.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.NewsLogOpenBanner


object NewsLogOpenBannerInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogOpenBanner::class.java.getDeclaredConstructor().newInstance()
    }
}
