/*
 * Each call reflectively builds a new NewsLogClickBanner request, the same type
 * NewsLogClickBannerInvoke1 returns.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.NewsLogClickBanner


object NewsLogClickBannerInvoke2 : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return NewsLogClickBanner::class.java.getDeclaredConstructor().newInstance()
    }
}
