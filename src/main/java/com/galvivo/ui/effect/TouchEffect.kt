package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * Press feedback for a view used as a button. While it is pressed, color is laid in the given mode
 * over the image of an ImageView, else over the background, else over the whole view. A release
 * inside the view calls callback; the colour goes duration ms after the release.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(
    color: Int = Color.argb(117, 0, 0, 0),
    duration: Long = 0L,
    mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP,
    callback: ((View) -> Unit)? = null
) {
    val filter = PorterDuffColorFilter(color, mode)
    var isPressed = false
    // An ImageView's own colour filter (a tint) comes back after the press.
    var savedFilter: ColorFilter? = null

    fun press(on: Boolean) {
        if (isPressed == on) return
        isPressed = on
        val background = background
        when {
            this is ImageView -> if (on) {
                savedFilter = colorFilter
                colorFilter = filter
            } else {
                colorFilter = savedFilter
            }
            background != null -> background.colorFilter = if (on) filter else null
            else -> foreground = if (on) ColorDrawable(color) else null
        }
    }

    setOnTouchListener { view, event ->
        val isInside = event.x >= 0 && event.y >= 0 && event.x <= view.width && event.y <= view.height
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> press(true)
            MotionEvent.ACTION_MOVE -> press(isInside)
            MotionEvent.ACTION_UP -> {
                val wasPressed = isPressed
                if (duration > 0) view.postDelayed({ press(false) }, duration) else press(false)
                if (wasPressed && isInside) callback?.invoke(view)
            }
            MotionEvent.ACTION_CANCEL -> press(false)
            else -> return@setOnTouchListener false
        }
        true
    }
}
