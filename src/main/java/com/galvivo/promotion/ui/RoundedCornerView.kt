/*
 * Stores a corner rule and reapplies it on every size change or new rule. The scaled radius goes
 * to the inherited cornerRadius and to the background when that is a GradientDrawable.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.galvivo.promotion.PromotionCustomViewRoundedCorner

/**
 * A rounded frame whose corner radius can follow its size: [setScaledCornerSize] gives the radius
 * the frame has at a design size, and the radius is scaled by the frame's real width (orientation
 * 1, portrait) or height (0, landscape) against that size.
 */
open class RoundedCornerView : PromotionCustomViewRoundedCorner {
    /**
     * -1 means no rule is set, so size changes leave the inherited radius alone.
     */
    private var scaleOrientation = -1
    private var baseSize = 0f
    private var baseCornerSize = 0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    fun setScaledCornerSize(orientation: Int, baseSize: Float, cornerSize: Float) {
        this.scaleOrientation = orientation
        this.baseSize = baseSize
        this.baseCornerSize = cornerSize
        // Before the first layout, width and height are 0, so nothing happens here and
        // onSizeChanged applies the rule later.
        applyScaledCorner(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyScaledCorner(w, h)
    }

    private fun applyScaledCorner(w: Int, h: Int) {
        // Any orientation other than 1, including 0, scales by height.
        val size = if (scaleOrientation == 1) w else h
        if (scaleOrientation < 0 || baseSize <= 0f || size <= 0) return
        // For example, base 360, corner 12, orientation 1 and width 720 give 12 * 720 / 360 = 24.
        cornerRadius = baseCornerSize * size / baseSize
        (background as? GradientDrawable)?.cornerRadius = cornerRadius
        invalidateOutline()
    }
}
