/*
 * FrameLayout that clips itself and its children to rounded corners. The radius defaults to 15dp,
 * and layout XML can override it through the round attribute. Every constructor ends in init.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout

open class PromotionCustomViewRoundedCorner : FrameLayout {

    private val CORNER_RADIUS = 15f
    /**
     * Holds the final radius in pixels, for use by subclasses.
     */
    protected var cornerRadius = 0f

    constructor(context: Context) : super(context) {
        init(context, attributeSet = null, 0)
    }

    private fun init(context: Context, attributeSet: AttributeSet?, defStyle: Int) {
        val displayMetrics = context.resources.displayMetrics
        // Converts dp to pixels: at density 2.0, 15dp gives 30px.
        cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            CORNER_RADIUS,
            displayMetrics
        )
        // attributeSet is null when called from the one-argument constructor, so the default
        // radius stays.
        val ta: TypedArray = context.theme.obtainStyledAttributes(
            attributeSet,
            R.styleable.PromotionViewRoundedCorner,
            0, 0
        )


        try {
            cornerRadius = ta.getDimension(R.styleable.PromotionViewRoundedCorner_round, cornerRadius)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Recycled in finally so the TypedArray is released even if reading fails.
            ta.recycle()
        }

        setLayerType(LAYER_TYPE_HARDWARE, null)
        // Replaces any background set in XML, since init runs after the superclass constructor;
        // this drawable supplies the rounded outline that clipToOutline clips to.
        val drawable = GradientDrawable()
        drawable.cornerRadius = cornerRadius
        background = drawable
        clipToOutline = true
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet
    ) : super(context, attributeSet) {
        init(context, attributeSet, 0)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyle: Int
    ) : super(context, attributeSet, defStyle) {
        init(context, attributeSet, defStyle)
    }
}
