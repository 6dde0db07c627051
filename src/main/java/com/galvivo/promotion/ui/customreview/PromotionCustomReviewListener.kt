/*
 * One callback marks the popup as shown, and the other four name the button that closed it,
 * onCustom among them.
 */
package com.galvivo.promotion.ui.customreview

/**
 * What the custom review popup reports: shown, and which button closed it.
 */
interface PromotionCustomReviewListener {
    fun onDialogShow()
    fun onReview()
    fun onCancel()
    fun onNext()
    fun onCustom()
}
