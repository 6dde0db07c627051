/*
 * Returns promotion display strings looked up by key through Resource.getString; the Context
 * parameter is not used in either lookup.
 */
package com.galvivo.promotion

import android.content.Context

import com.galvivo.ui.Resource

object PromotionWords {
    fun getProgressDialogText(context: Context): String? {
        return Resource.getString("hive_promotion_in_progress")
    }

    fun getTextForCustomSizeView(context: Context): String? {
        return Resource.getString("hive_promotion_style_banner")
    }
}
