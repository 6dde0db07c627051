/*
 * Handles button events from the news screen: a banner tap sends a click-log request whose result
 * is only logged, and closing clears the shared showing flag and notifies the caller's promotion
 * view listener. The listener sits in a shared Ref box so it can be cleared after use.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.NewsV2Activity
import kotlin.jvm.internal.Ref

class ButtonClickedListenerImpl(private val showPromotionListener: Ref.ObjectRef<Promotion.PromotionViewListener?>) :
    NewsV2Activity.ButtonClickedListener {
    override fun onBanner(banner: BannerList.Banner) {
        PromotionNetwork.newsLogClickAPI(banner.pid) { bannerResponse ->
            if (bannerResponse.response.isSuccess) {
                LoggerImpl.dR("[Promotion::newsLogClick] response success")
                LoggerImpl.dL("[Promotion::newsLogClick] response success : ${bannerResponse.response}")
            } else {
                LoggerImpl.wR("[Promotion::newsLogClick] request failed")
                LoggerImpl.wL("[Promotion::newsLogClick] request failed : ${bannerResponse.response}")
            }
        }
    }

    override fun onClose() {
        PromotionImpl.mShowingPromotion.set(false)
        // Clearing element after the CLOSED callback means a second onClose notifies no one until
        // the box is filled again.
        showPromotionListener.element?.let {
            it.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            showPromotionListener.element = null
        }
    }
}
