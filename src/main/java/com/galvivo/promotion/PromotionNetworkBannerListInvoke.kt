/*
 * Each call returns a new newsv2 BannerList request, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.promotion

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.promotionv2.newsv2.BannerList


object BannerListInvoke : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return BannerList::class.java.getDeclaredConstructor().newInstance()
    }
}
