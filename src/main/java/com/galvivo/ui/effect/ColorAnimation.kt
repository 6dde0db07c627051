package com.galvivo.ui.effect

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Moves the colour of a view from fromColor to toColor (startChangeAnimation) and back
 * (startReverseAnimation): the text colour of a TextView, the colour filter of an ImageView, the
 * background colour of any other view.
 */
class ColorAnimation(
    private val view: View,
    private val fromColor: Int,
    private val toColor: Int,
    private val duration: Long
) {
    /**
     * Each start method runs only when this flips, so a repeated call in the same direction does
     * nothing.
     */
    private var isChanged = false
    private var animator: ValueAnimator? = null

    fun startChangeAnimation() {
        if (!isChanged) {
            isChanged = true
            animate(fromColor, toColor)
        }
    }

    fun startReverseAnimation() {
        if (isChanged) {
            isChanged = false
            animate(toColor, fromColor)
        }
    }

    private fun animate(from: Int, to: Int) {
        // A running animation is cancelled so the two directions never overlap.
        animator?.cancel()
        animator = ValueAnimator.ofArgb(from, to).apply {
            duration = this@ColorAnimation.duration
            addUpdateListener { setColor(it.animatedValue as Int) }
            start()
        }
    }

    private fun setColor(color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            else -> view.setBackgroundColor(color)
        }
    }
}
