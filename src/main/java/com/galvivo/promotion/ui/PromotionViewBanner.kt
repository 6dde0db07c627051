/*
 * Shows a promotion banner: a web view in a container sized to the promotion image's aspect ratio,
 * plus a force button with a text label and a close button. onCreateView runs the setup in order:
 * inflate the layout into this view, load the URL, bind the buttons and their touch handlers, then
 * size and fill the force label. Each button's touch handler keeps its pressed look in a flag and
 * animates on or off as the finger enters or leaves it. A release inside reports to
 * buttonClickedListener and then clears it, so only the first such release reports anything.
 * Configuration changes redo the label size and text.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.promotion.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionViewBanner : PromotionView {

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    constructor(
        activity: Activity,
        webViewInfo: WebViewInfo,
        showAlways: String,
        dontShowAgainPeriod: Int
    ) : super(activity, webViewInfo, showAlways) {
        // Runs after the property initializers, so this value replaces the -1 default.
        mDontShowAgainPeriod = dontShowAgainPeriod
        // forceTextView is lateinit, so reading it here throws unless it was already bound.
        updateForceTextIfBanner(webViewInfo, forceTextView, dontShowAgainPeriod)
    }

    /**
     * Values outside 1..7, this default included, fall back to period 1, which shows the generic
     * banner text.
     */
    private var mDontShowAgainPeriod: Int = -1
    /**
     * isOnClose and isOnForce record whether each button shows its pressed state, so on and off
     * animations start only when that state changes.
     */
    private var isOnClose = false
    private var isOnForce = false
    private lateinit var closeBtn : AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView

    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceLayout = findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        // Returning true for DOWN, MOVE and UP keeps the rest of the gesture coming to this
        // listener; other actions, such as cancel, return false.
        forceLayout.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }

                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        // Reports onForce, then onClose, and then nulls the listener, so neither
                        // this button nor the close button can report again.
                        if (event.isViewInside(view)) {
                            if (buttonClickedListener != null) {
                                buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                                buttonClickedListener?.onClose()
                                buttonClickedListener = null
                            }
                        }
                    }
                }

                // Dragging out of the layout switches to the off state, and dragging back in
                // switches it on again; only a release while on and inside reports.
                MotionEvent.ACTION_MOVE -> {
                    if (event.isViewInside(view)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }
                    else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }

                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        closeBtn.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }

                // Same press logic as the force layout, except a release inside reports only
                // onClose.
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (event.isViewInside(view)) {
                            if (buttonClickedListener != null) {
                                buttonClickedListener?.onClose()
                                buttonClickedListener = null
                            }
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (event.isViewInside(view)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    }
                    else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }

                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }

    }

    /**
     * Coordinates are relative to the view, so the check is against 0 and the measured size with
     * edges included: x equal to measuredWidth counts as inside. A null view never counts.
     */
    private fun MotionEvent.isViewInside(view: View?): Boolean {
        if (view == null) {
            return false
        }
        if (x < 0 || y < 0 || x > view.measuredWidth || y > view.measuredHeight) {
            return false
        }
        return true
    }

    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Before layout the button height is 0; returning true lets this frame draw
                    // and keeps the listener for the next one.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // The size is a fraction of the button height, converted from pixels to sp
                    // because the textSize setter takes sp. For example, a 100 px phone button
                    // with scaledDensity 2.0 gives 0.46 × 100 / 2 = 23 sp.
                    val textSizeForTextView = if (resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)) {
                        0.55F * forceBtn.measuredHeight / resources.displayMetrics.scaledDensity
                    } else {
                        0.46F * forceBtn.measuredHeight / resources.displayMetrics.scaledDensity
                    }
                    forceTextView.textSize = textSizeForTextView
                    // Returning false cancels this draw, so the next frame uses the new text size.
                    return false
                }
            })
        }
    }

    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        // A new drawable is built for each transition; if it cannot be created, the current image
        // stays.
        if (animation != null) {
            closeBtn.setImageDrawable(animation)
            animation.start()
        }
    }

    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animation != null) {
            closeBtn.setImageDrawable(animation)
            animation.start()
        }
    }


    private fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animation != null) {
            forceBtn.setImageDrawable(animation)
            animation.start()
        }

        // The text color changes even when the animation could not be created.
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    private fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animation != null) {
            forceBtn.setImageDrawable(animation)
            animation.start()
        }

        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun updateForceTextIfBanner(webViewInfo: WebViewInfo, forceTextView: TextView, dontShowAgainPeriod: Int) {
        // For example, 3 picks the key ending in _period_3, while 0, 1, 8 and -1 all become 1 and
        // use the hive_promotion_style_banner string.
        val period = if (dontShowAgainPeriod in 1..7) dontShowAgainPeriod else 1
        if (period > 1) {
            val stringKey = "hive_promotion_style_banner_dont_show_again_period_$period"
            val forceTextString = Resource.getString(mActivity, stringKey)
            // A missing string leaves the current text unchanged.
            if (forceTextString != null) {
                forceTextView.text = forceTextString
            }
        }
        else {
            val forceTextString = Resource.getString(mActivity, "hive_promotion_style_banner")
            if (forceTextString != null) {
                forceTextView.text = forceTextString
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Sizes and resources can differ after the change, so the text size is measured again and
        // the label is read again.
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    override fun onCreateView(url: String) {
        val context = mActivity.getResourceContext()
        val rid = Resource.getLayoutId(context, "promotion_view_banner")
        // With this view as the root, inflate attaches the layout to it and returns this view.
        mRoot = View.inflate(context, rid, this) as PromotionView
        mUrl = url

        showWebView(mUrl ?: "")
        // drawOutline binds the lateinit views that the next two calls use, so it has to come
        // first.
        drawOutline(mWebViewInfo)
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    override fun onCreateWebView(): HiveWebView {
        // Any failure in the ratio step, such as a failed cast, is only logged, and the web view
        // is still returned.
        runCatching {
            val isPortrait = Util.isPortrait(mActivity)
            val width = if (isPortrait) {
                mWebViewInfo.portImageWidth
            } else {
                mWebViewInfo.landImageWidth
            }
            val height = if (isPortrait) {
                mWebViewInfo.portImageHeight
            } else {
                mWebViewInfo.landImageHeight
            }
            // A zero width or height keeps the layout's own ratio; for example, 720 by 240 sets
            // the ratio string 720:240.
            if (width != 0 && height != 0){
                val childLayout = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_banner_child_layout_top")) as PromotionCustomViewRoundedCorner
                (childLayout.layoutParams as ConstraintLayout.LayoutParams)
                    .dimensionRatio = "${width}:${height}"
            }
        }.onFailure {
            LoggerImpl.w("[PromotionViewBanner] onCreateWebView - failed calculate ratio. ($it)")
        }

        val hiveWebView = mRoot.findViewById<View>(Resource.getViewId(mActivity, "promotion_view_custom_webview")) as HiveWebView
        hiveWebView.apply {
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            // Consuming only MOVE keeps the banner content from being dragged or scrolled, while
            // taps still reach the web view.
            setOnTouchListener { _, event ->
                return@setOnTouchListener (event.action == MotionEvent.ACTION_MOVE)
            }
        }
        promotion_view_spinner = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        return hiveWebView
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
        val isTablet = resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
        val point = Util.getScreenSize(mActivity)
        // Initial web content scale derived from the screen size
        val scale = if (isTablet) {
            (30 * point.y)/976
        }
        else {
            (95 * point.x)/480
        }
        // The value is a percentage computed with integer division: a phone whose screen x is 1080
        // gets 95 × 1080 / 480 = 213, and a tablet whose screen y is 1600 gets 30 × 1600 / 976 =
        // 49.
        mWebView.setInitialScale(scale)
    }
}
