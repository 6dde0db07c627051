/*
 * An image button that plays animated vector drawables for press and release. Touch down, or
 * moving back inside the bounds, plays the on animation, and moving outside plays the off
 * animation. On release, the off animation plays only when the type is USE_OFF_ANIMATION, and the
 * listener fires only if the finger is still inside. isOnClicked holds the pressed state, so an
 * animation starts only when that state changes. Every constructor runs onCreateView, which reads
 * both drawable ids and shows the off drawable first.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveAnimationButton : AppCompatImageView {
    /**
     * Assigned in each constructor before onCreateView reads it.
     */
    internal var context: Context

    private var onClickedListener: OnClickedListener? = null

    private var isOnClicked = false

    /**
     * 0 means unset: the matching animation then only logs. A new id takes effect the next time
     * that animation runs.
     */
    @DrawableRes
    var offAnimationResourcesId = 0
    @DrawableRes
    var onAnimationResourcesId = 0

    /**
     * With the default, the on drawable stays shown after release.
     */
    private var actionUpEventType = ActionUpAnimationType.NOT_USE_OFF_ANIMATION

    constructor(context: Context) : super(context) {
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
        onCreateView(attrs, defStyleAttr)
    }

    fun setActionUpEventType(type: ActionUpAnimationType) {
        this.actionUpEventType = type
    }

    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    /**
     * Event coordinates are local to the view, and the edges count as inside: for a width of 100,
     * x = 100 is inside and x = 100.5 is not.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null || e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight) {
            return false
        }
        return true
    }

    private fun offAnimation() {
        if (offAnimationResourcesId == 0) {
            Logger.d("OffAnimation attribute is not set")
        } else {
            // A new drawable is built on each call, so the animation plays from its first frame.
            // If create returns null, the image is left as it was.
            val offDrawable = AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId)
            offDrawable?.let {
                setImageDrawable(it)
                it.start()
            }
        }
    }

    private fun onAnimation() {
        if (onAnimationResourcesId == 0)
            Logger.d("OnAnimation attribute is not set")
        else {
            val onDrawable = AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId)
            onDrawable?.let {
                setImageDrawable(it)
                it.start()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {

        // If reading attributes fails, the ids keep their prior values (0), and both animations
        // only log.
        try {
            val array = context.obtainStyledAttributes(attrs, R.styleable.HiveAnimationButton, defStyleAttr, 0)

            // When an attribute is absent, the default drawable is used, so both ids are non-zero
            // after a normal read.
            onAnimationResourcesId = array.getResourceId(R.styleable.HiveAnimationButton_OnAnimation, R.drawable.hive_default_popup_btn_close_up_dark)
            offAnimationResourcesId = array.getResourceId(R.styleable.HiveAnimationButton_OffAnimation, R.drawable.hive_default_popup_btn_close_down_dark)

            array.recycle()
        } catch (e: Exception) {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: ${e.message}")
        }

        offAnimation()

        // Returning true consumes the events, so the view's own click handling does not run.
        // Clicks arrive only through OnClickedListener.
        setOnTouchListener { view, event ->
            when (event.action) {
                //Touch Down
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClicked) {
                        isOnClicked = true
                        onAnimation()
                    }
                }
                //Touch Up
                MotionEvent.ACTION_UP -> {
                    // After the finger has moved outside, isOnClicked is false, so releasing there
                    // fires no click.
                    if (isOnClicked) {
                        isOnClicked = false
                        if (actionUpEventType == ActionUpAnimationType.USE_OFF_ANIMATION) {
                            offAnimation()
                        }
                        if (isViewInside(view, event)) {
                            onClickedListener?.onClick()
                        }
                    }
                }

                //On Move
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, event)) {
                        if (!isOnClicked) {
                            isOnClicked = true
                            onAnimation()
                        }
                    } else {
                        if (isOnClicked) {
                            isOnClicked = false
                            offAnimation()
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }
            // Only down, up and move are handled. Other actions return false and leave isOnClicked
            // unchanged.
            return@setOnTouchListener true
        }
    }

    enum class ActionUpAnimationType {
        NOT_USE_OFF_ANIMATION,
        USE_OFF_ANIMATION
    }

    interface OnClickedListener {
        fun onClick()
    }
}
