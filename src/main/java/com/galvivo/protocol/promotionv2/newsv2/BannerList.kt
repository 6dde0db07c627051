/*
 * Points the request at the banner-list url in toCoreRequest and stores the answer in toResponse.
 * Callers should read response only after toResponse has run, because earlier access throws.
 */
package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.core.Request
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2

/**
 * The banners of one news menu. The caller reads the banner array from the response's
 * contentJSONObject (promotion.ui.news.BannerList parses it).
 */
class BannerList : PromotionV2() {
    lateinit var response: BannerListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.bannerList
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = BannerListResponse(coreResponse)
    }

    /**
     * Adds nothing to PromotionV2Response, so success and body parsing come from the parent.
     */
    class BannerListResponse(response: com.galvivo.core.Response) : PromotionV2Response(response)
}
