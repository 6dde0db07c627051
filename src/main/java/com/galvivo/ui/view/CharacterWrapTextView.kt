/*
 * Replaces each plain space with a no-break space before the text reaches the TextView, so lines
 * cannot break at spaces.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class CharacterWrapTextView: AppCompatTextView {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        // Only the String form is passed on, so spans in styled text are dropped.
        super.setText(text?.toString()?.replace(" ", "\u00A0"), type)
    }
}
