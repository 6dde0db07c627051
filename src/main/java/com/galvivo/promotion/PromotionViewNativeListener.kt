/*
 * Accepts every promotion view result and discards it without taking any action.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class PromotionViewNativeListener : Promotion.PromotionViewListener {
    override fun onPromotionView(result: ResultAPI, type: Promotion.PromotionViewResultType) {}
}
