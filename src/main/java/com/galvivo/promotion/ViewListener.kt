/*
 * Every onView call sends its own NEWS increase-count request through PromotionImpl, and nothing
 * here skips repeated calls.
 */
package com.galvivo.promotion

import com.galvivo.promotion.ui.news.NewsV2Activity

/**
 * Counts each opening of the news screen on the server.
 */
internal class ViewListener : NewsV2Activity.OnViewListener {
    override fun onView() {
        PromotionImpl.requestIncreaseCount(PromotionNetwork.IncreaseCountSupportType.NEWS)
    }
}
