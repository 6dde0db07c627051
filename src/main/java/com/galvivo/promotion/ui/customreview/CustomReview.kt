/*
 * Plain data holder for one custom review promotion: texts, per-orientation image URLs, image
 * side, and two buttons' labels and URLs.
 */
package com.galvivo.promotion.ui.customreview

data class CustomReview(
    val title: String,
    val msg: String,
    val portImage: String,
    val landImage: String,
    val imageAlignmentRight: Boolean,
    val customButtonMsg: String,
    val customButtonUrl: String,
    val reviewButtonMsg: String,
    val reviewButtonUrl: String
)
