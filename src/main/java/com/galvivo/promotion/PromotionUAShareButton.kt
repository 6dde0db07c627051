/*
 * Image button that shows the icon for one share target from PromotionUAShareDialog.SnsType.
 * Assigning buttonSNSType stores the type, looks up a drawable by a fixed resource name for that
 * type, and sets it as the button image. The stored type starts as URL, but no image is loaded
 * until the property is assigned, so callers must set buttonSNSType after construction to get an
 * icon. All three constructors keep the given Context in a field that the lookup reads.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton

import com.galvivo.ui.Resource

class PromotionUAShareButton : AppCompatImageButton {
    /**
     * Backing store for buttonSNSType; writing it directly changes the reported type without
     * updating the image.
     */
    internal var type: PromotionUAShareDialog.SnsType = PromotionUAShareDialog.SnsType.URL
    var buttonSNSType: PromotionUAShareDialog.SnsType
        get() = type
        set(snsType) {
            // The type is stored before the lookup, so the getter reports the new type even when
            // no icon is found.
            type = snsType
            setImageDrawable(getSNSDrawable(snsType))
        }

    private fun getSNSDrawable(snsType: PromotionUAShareDialog.SnsType): Drawable? {
        val resId = when (snsType) {
            PromotionUAShareDialog.SnsType.KAKAO -> Resource.getDrawableId(context, "promotion_ua_share_btn_kakao")
            PromotionUAShareDialog.SnsType.LINE -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_line"
            )
            PromotionUAShareDialog.SnsType.FACEBOOK -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_facebook"
            )
            PromotionUAShareDialog.SnsType.WHATSAPP -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_whatsapp"
            )
            PromotionUAShareDialog.SnsType.MESSENGER -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_messenger"
            )
            PromotionUAShareDialog.SnsType.WECHAT -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_wechat"
            )
            PromotionUAShareDialog.SnsType.URL -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_url"
            )
            PromotionUAShareDialog.SnsType.SMS -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_sms"
            )
            PromotionUAShareDialog.SnsType.X -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_x"
            )
            PromotionUAShareDialog.SnsType.TELEGRAM -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_telegram"
            )
            // DEFAULT has no icon: -1 fails the positive-id check below, so a null drawable clears
            // the image.
            PromotionUAShareDialog.SnsType.DEFAULT -> -1
        }

        var drawable: Drawable? = null
        if (resId > 0) {
            drawable = AppCompatResources.getDrawable(context, resId)
        }
        return drawable
    }

    /**
     * Assigned in every constructor, before any setter can run; getSNSDrawable reads it for
     * resource lookup.
     */
    internal var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
    }
}
