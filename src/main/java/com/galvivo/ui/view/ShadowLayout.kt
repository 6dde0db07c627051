/*
 * Lays out children inside a rounded-rectangle drop shadow that is drawn into a bitmap and set as
 * the view's background. The attributes read at construction set the corner radius, the x and y
 * offsets, the shadow color and the blur radius. Padding insets the children by the blur radius
 * plus the offset size, so they sit inside the shadow. The bitmap is rebuilt in onSizeChanged, or
 * in the next onLayout after invalidateShadow raises a one-shot flag that each rebuild clears.
 */
package com.galvivo.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import kotlin.math.abs

class ShadowLayout : FrameLayout {

    /**
     * When true, every size change rebuilds the shadow bitmap; when false, only the first size or
     * a forced rebuild does.
     */
    private var mInvalidateShadowOnSizeChanged = true
    /**
     * One-shot request set by invalidateShadow and cleared by whichever of onLayout or
     * onSizeChanged rebuilds first.
     */
    private var mForceInvalidateShadow = false

    private var mShadowRadius = 0f
    private var mShadowColor = 0
    private var mCornerRadius = 0f
    private var mDx = 0f
    private var mDy = 0f

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }


    private fun createShadowBitmap(
        shadowWidth: Int,
        shadowHeight: Int,
        cornerRadius: Float,
        shadowRadius: Float,
        dx: Float,
        dy: Float,
        shadowColor: Int,
        fillColor: Int
    ): Bitmap {
        // ARGB_8888 keeps the shadow color, four bytes per pixel.
        val output = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The rect is inset by the blur radius on every side so the blur stays inside the bitmap;
        // for a width of 100 and a radius of 8 it spans 8 to 92.
        val shadowRect = RectF(
            shadowRadius,
            shadowRadius,
            shadowWidth - shadowRadius,
            shadowHeight - shadowRadius
        )
        // Each offset shrinks the rect on both opposite sides by its absolute value, so both signs
        // give the same room; dy = -3 moves the top down by 3 and the bottom up by 3.
        if (dy > 0) {
            shadowRect.top += dy
            shadowRect.bottom -= dy
        } else if (dy < 0) {
            shadowRect.top += abs(dy)
            shadowRect.bottom -= abs(dy)
        }
        if (dx > 0) {
            shadowRect.left += dx
            shadowRect.right -= dx
        } else if (dx < 0) {
            shadowRect.left += abs(dx)
            shadowRect.right -= abs(dx)
        }
        val shadowPaint = Paint()
        shadowPaint.isAntiAlias = true
        shadowPaint.color = fillColor
        shadowPaint.style = Paint.Style.FILL
        // In the layout editor no shadow layer is set, so only the fill color is drawn.
        if (!isInEditMode) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor)
        }
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint)
        return output
    }

    private fun getTypedArray(context: Context, attributeSet: AttributeSet?, attr: IntArray): TypedArray {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // Defaults come from library resources found by name; the index map turns styleable names
        // into indices, and the literals 0 to 4 are used when a name is missing.
        val attr = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout) ?: return
        val indexArray = Resource.getResourceDeclareStyleableIntIndexArray(context, "ShadowLayout")
        try {
            mCornerRadius = attr.getDimension(
                indexArray["ShadowLayout_sl_cornerRadius"] ?: 0,
                resources.getDimension(context.resources.getIdentifier("com_galvivo_sdk_default_corner_radius", "dimen", context.packageName))
            )
            mDx = attr.getDimension(indexArray["ShadowLayout_sl_dx"] ?: 1, 0f)
            mDy = attr.getDimension(indexArray["ShadowLayout_sl_dy"] ?: 2, 0f)
            mShadowColor = attr.getColor(
                indexArray["ShadowLayout_sl_shadowColor"] ?: 3,
                resources.getColor(context.resources.getIdentifier("com_galvivo_sdk_default_shadow_color", "color", context.packageName))
            )
            mShadowRadius = attr.getDimension(
                indexArray["ShadowLayout_sl_shadowRadius"] ?: 4,
                resources.getDimension(context.resources.getIdentifier("com_galvivo_sdk_default_shadow_radius", "dimen", context.packageName))
            )
        } finally {
            // Recycled in finally so the typed array is released even if a lookup throws.
            attr.recycle()
        }
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttributes(context, attrs)
        // Truncated to whole pixels; a blur radius of 8.5 with dx = -3 gives 11 on the left and
        // right.
        val xPadding = (mShadowRadius + abs(mDx)).toInt()
        val yPadding = (mShadowRadius + abs(mDy)).toInt()
        setPadding(xPadding, yPadding, xPadding, yPadding)
    }

    private fun setBackgroundCompat(w: Int, h: Int) {
        val bitmap = createShadowBitmap(w, h, mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, Color.TRANSPARENT)
        background = BitmapDrawable(resources, bitmap)
    }

    /**
     * Returning 0 keeps the background bitmap's size from becoming the view's minimum size, so the
     * view can still shrink.
     */
    override fun getSuggestedMinimumHeight(): Int {
        return 0
    }

    override fun getSuggestedMinimumWidth(): Int {
        return 0
    }

    /**
     * The flag is set before requestLayout so the following onLayout rebuilds the bitmap at the
     * current bounds.
     */
    fun invalidateShadow() {
        mForceInvalidateShadow = true
        requestLayout()
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (mForceInvalidateShadow) {
            mForceInvalidateShadow = false
            setBackgroundCompat(right - left, bottom - top)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are skipped because a bitmap cannot be created with a zero width or height; a
        // missing background always causes a rebuild.
        if (w > 0 && h > 0 && (background == null || mInvalidateShadowOnSizeChanged || mForceInvalidateShadow)) {
            mForceInvalidateShadow = false
            setBackgroundCompat(w, h)
        }
    }

    fun setInvalidateShadowOnSizeChanged(invalidateShadowOnSizeChanged: Boolean) {
        mInvalidateShadowOnSizeChanged = invalidateShadowOnSizeChanged
    }
}
