/*
 * A ScrollView whose height is capped by measuring it with an AT_MOST spec of maxHeight in place
 * of the parent's height spec. In the XML constructors outside edit mode, maxHeight comes from a
 * dimension resource looked up by name. setMaxHeight can replace it, and the one-argument
 * constructor leaves it at 0.
 */
package com.galvivo.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import androidx.annotation.Px
import com.galvivo.ui.Resource

/**
 * 최대 사이즈를 정의할 수 있는 ScrollView.
 */
@SuppressWarnings("WeakerAccess")
class MaxHeightScrollView : ScrollView {
    private val defaultHeight = 200 // Default height Policy: 200px

    private var maxHeight: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) init(context, attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode) init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        maxHeight = Resource.getDimensionPixelSize(context, "com_galvivo_sdk_default_popup_scroll_max_height")
    }

    /**
     * 최대 높이를 지정할 수 있다.
     * @param value Maximum height pixel
     */
    fun setMaxHeight(@Px value: Int) {
        // No layout is requested here, so the value applies on the next measure pass.
        maxHeight = value
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, with maxHeight 300, content 500 pixels tall measures to 300 and scrolls,
        // while content 100 pixels tall measures to 100. With maxHeight 0, the view measures 0
        // high.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
    }
}
