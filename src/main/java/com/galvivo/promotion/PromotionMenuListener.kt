/*
 * Stores and reads menu content request times by passing JSON straight through to
 * PromotionBadgeManager, with no processing of its own.
 */
package com.galvivo.promotion

import com.galvivo.promotion.ui.news.NewsV2Activity
import org.json.JSONObject

class PromotionMenuListener : NewsV2Activity.MenuListener {
    override fun setClickedTime(data: JSONObject) {
        PromotionBadgeManager.memorizeContentsRequest(data)
    }

    override fun getClickedTime(): JSONObject {
        return PromotionBadgeManager.getTimeContentsRequested()
    }
}
