/*
 * Links the news screen's force button to promotion state. A click clears the showing flag and
 * saves a force time under key. Lookups read the time by the view type fixed at construction.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.promotion.ui.news.NewsV2Activity

class PromotionForceListener(private val promotionViewType: Promotion.PromotionViewType) : NewsV2Activity.ForceListener {
    override fun onClickedForceButton(key: String) {
        PromotionImpl.mShowingPromotion.set(false)
        PromotionImpl.saveForceTime(key)
    }

    override fun getSavedForceTime(key: String): String {
        return PromotionImpl.getForceTime(promotionViewType)
    }
}
