/*
 * Requests the app-review prompt settings from the promotion service. The reply's state, market
 * and review flag are always read on success. The URL, button labels and optional custom review
 * layout are read only when state is 1. The labels fall back to the literal keys "ok", "no" and
 * "next" when absent.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class Review : PromotionV2() {
    /**
     * Assigned by toResponse; reading it earlier throws.
     */
    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse){
        /**
         * These must be declared above init, because Kotlin runs initializers in order and the
         * init block uses them as fallbacks.
         */
        val keyOk = "ok"
        val keyNo = "no"
        val keyNext = "next"

        /**
         * -1 means the reply was not successful; on a successful reply a missing state becomes 0
         * through optInt.
         */
        var state = -1
        var url = ""
        var labelTitle = ""
        var labelMsg = ""
        var labelOk = ""
        var labelNo = ""
        var labelNext = ""
        var market = ""
        var useCustomReview = 0

        /**
         * Null unless state is 1 and a custom_label object is present.
         */
        var customReview: CustomReview? = null

        init {
            if (isSuccess) {
                try {
                    state = contentJSONObject.optInt("state")
                    market = contentJSONObject.optString("market")
                    useCustomReview = contentJSONObject.optInt("use_custom_review", 0)
                    // For other states the prompt fields keep their empty defaults.
                    if (state == 1) {
                        url = contentJSONObject.optString("url")
                        contentJSONObject.optJSONObject("label")?.let {
                            labelTitle = it.optString("title")
                            labelMsg = it.optString("msg")
                            // The fallback is the key itself. For example, a label without "ok"
                            // gives labelOk = "ok", while labelTitle becomes "" when title is
                            // missing.
                            labelOk = it.optString(keyOk, keyOk)
                            labelNo = it.optString(keyNo, keyNo)
                            labelNext = it.optString(keyNext, keyNext)
                        }

                        contentJSONObject.optJSONObject("custom_label")?.let {
                            val title = it.optString("title")
                            val msg = it.optString("msg")
                            val portImage = it.optString("port_image")
                            val landImage = it.optString("land_image")
                            // Defaults to 0 when absent.
                            val imageAlignmentRight = it.optInt("image_alignment_right", 0)
                            val customButtonMsg = it.optString("custom_button_msg")
                            val customButtonUrl = it.optString("custom_button_url")
                            val customButtonType = it.optString("custom_button_type")
                            val reviewButtonMsg = it.optString("review_button_msg")
                            val reviewButtonUrl = it.optString("review_button_url")
                            customReview = CustomReview(title, msg, portImage, landImage, imageAlignmentRight, customButtonMsg, customButtonUrl, customButtonType, reviewButtonMsg, reviewButtonUrl)
                        }
                    }

                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }

        data class CustomReview (
                val title: String,
                val msg: String,
                val portImage: String,
                val landImage: String,
                val imageAlignmentRight: Int,
                val customButtonMsg: String,
                val customButtonUrl: String,
                val customButtonType: String,
                val reviewButtonMsg: String,
                val reviewButtonUrl: String,
        )
    }
}
