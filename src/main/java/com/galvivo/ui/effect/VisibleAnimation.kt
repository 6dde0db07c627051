/*
 * Fades a view between two alpha values with a pair of AlphaAnimations of equal duration, one
 * running fromAlpha to toAlpha and one running back. isChanged records which direction last
 * started, so startVisibleAnimation acts only while not shown and startInvisibleAnimation only
 * after a visible start, and repeated calls in one direction do nothing. Each call sets a fresh
 * listener, so only the latest start and end callbacks fire.
 */
package com.galvivo.ui.effect

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class VisibleAnimation(
    private val view: View,
    private val fromAlpha:Float,
    private val toAlpha:Float,
    private val delayMillis:Long
) {
    private var isChanged:Boolean = false
    private val visibleAnimation:AlphaAnimation = AlphaAnimation(fromAlpha, toAlpha).apply {
        duration = delayMillis
    }
    private val invisibleAnimation:AlphaAnimation = AlphaAnimation(toAlpha, fromAlpha).apply {
        duration = delayMillis
    }

    fun startInvisibleAnimation(start:(() -> Unit)? = null, end:(() -> Unit)? = null) {
        if (isChanged) {
            isChanged = false

            invisibleAnimation.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationStart(animation: Animation) {
                    view.alpha = toAlpha
                    start?.invoke()
                }

                override fun onAnimationEnd(animation: Animation) {
                    // A view animation does not change view.alpha itself, so the hidden value is
                    // written here to stay after the animation ends.
                    view.alpha = fromAlpha
                    end?.invoke()
                }
            })

            // Stops any fade still running, such as one in the other direction, before this one
            // starts.
            view.clearAnimation()
            view.startAnimation(invisibleAnimation)
        }
    }

    fun startVisibleAnimation(start:(() -> Unit)? = null, end:(() -> Unit)? = null) {
        if (!isChanged) {
            isChanged = true

            visibleAnimation.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationStart(animation: Animation) {
                    view.alpha = toAlpha
                    start?.invoke()
                }

                override fun onAnimationEnd(animation: Animation) {
                    end?.invoke()
                }
            })

            view.clearAnimation()
            view.startAnimation(visibleAnimation)
        }
    }
}
