/*
 * Shows a promotion page full screen, with a close button that animates between a pressed and a
 * released icon as the finger moves on or off it. onCreateView inflates the layout into this view,
 * calls showWebView, then drawCloseButton, and for HiveUiActivity or NewsV2Activity hosts locks
 * screen rotation. The touch handler and the two animation methods share isOnClose and closeBtn. A
 * lift inside the pressed button unlocks rotation for those same hosts and then notifies the close
 * listener.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.ColorStateList
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.common.controller.HiveUiOrientationController

class PromotionViewFullscreen : PromotionView {
    /**
     * Assigned in drawCloseButton; calling either animation method before that throws, because the
     * lateinit property is still unset.
     */
    private lateinit var closeBtn: AppCompatImageView
    private var defaultCloseButtonMargin: Int = 0
    /**
     * True while the icon shows its pressed state. Only a change of this flag starts an animation,
     * so repeated DOWN or MOVE events inside the button do not restart it.
     */
    private var isOnClose: Boolean = false

    constructor(activity: Activity, url: String) :
            super(activity, url)

    constructor(
        activity: Activity,
        webViewInfo: WebViewInfo,
        showAlways : String
    ) :
        super(activity, webViewInfo, showAlways)


    constructor(activity: Activity, url: String, orientation : String) :
            super(activity, url, orientation)

    constructor(activity: Activity, url: String, useCutout: Boolean) :
            super(activity, url, useCutout)

    @SuppressLint("ClickableViewAccessibility")
    private fun drawCloseButton() {
        // Needs the full layout already inflated into this view, which onCreateView does before
        // calling this method.
        closeBtn =
            findViewById<View>(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button")) as AppCompatImageView
        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                // Sliding off the button plays the release animation and sliding back on plays the
                // press animation again, each at most once per crossing.
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                // Any lift while pressed clears the flag, but onClose runs only when the lift
                // point is inside the button.
                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        if (isViewInside(v, event)) {
                            // Releases the rotation lock taken in onCreateView for the same two
                            // host types before closing.
                            if (mActivity is HiveUiActivity || mActivity is NewsV2Activity){
                                val hiveUiOrientationController = mActivity as HiveUiOrientationController
                                hiveUiOrientationController.unlockOrientation()
                            }
                            buttonClickedListener?.onClose()
                        }
                    }
                }
                else -> {
                    // Other actions, such as cancel, are reported as unhandled. Returning true for
                    // DOWN keeps the rest of the gesture coming to this listener.
                    return@setOnTouchListener false
                }
            }
            true
        }
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }
        // Coordinates are relative to the button and the edges count as inside. On a 100-px-wide
        // button, x = 100 is inside and x = 100.5 is not.
        if (e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight) {
            return false
        }
        return true
    }

    private fun startCloseOffAnimation() {
        val drawableRes: Int = Resource.getDrawableId(
            mActivity,
            "promotion_news_fullscreen_close_from_up_to_down"
        )
        val animationDrawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(mActivity, drawableRes)
        // AnimatedVectorDrawableCompat.create returns null when the drawable cannot be built; the
        // current icon then stays as it is.
        animationDrawable?.also {
            closeBtn.setImageDrawable(animationDrawable)
            it.start()
        }
    }

    private fun startCloseOnAnimation() {
        val drawableRes: Int = Resource.getDrawableId(
            mActivity,
            "promotion_news_fullscreen_close_from_down_to_up"
        )
        val animationDrawable: AnimatedVectorDrawableCompat? =
            AnimatedVectorDrawableCompat.create(mActivity, drawableRes)
        animationDrawable?.also {
            closeBtn.setImageDrawable(animationDrawable)
            it.start()
        }
    }

    /**
     * Besides returning the web view, this fills the inherited spinner and loading-bar fields from
     * the inflated layout and styles the bar.
     */
    override fun onCreateWebView(): HiveWebView {
        val webView =
            findViewById<View>(Resource.getViewId(mActivity, "promotion_view_full_webview")) as HiveWebView
        promotion_view_spinner = findViewById<View>(Resource.getViewId(mActivity, "promotion_view_spinner")) as ProgressBar
        val loadingBar =
            findViewById<View>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar")) as ProgressBar
        loadingBar.progressTintList = ColorStateList.valueOf(-0xff7a21)
        loadingBar.progressBackgroundTintList =
            ColorStateList.valueOf(-0x232324)
        // The bar is stretched to four times its height.
        loadingBar.scaleY = 4f
        promotion_view_full_loadingbar = loadingBar
        return webView
    }

    override fun onCreateView(url: String) {
        mRoot = inflate(
            mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"),
            this
        ) as PromotionView

        showWebView(url)
        drawCloseButton()
        if (mActivity is HiveUiActivity || mActivity is NewsV2Activity){
            // The displayOrientation strings map to HiveOrientation values; any other value falls
            // back to the configured Configuration.hiveOrientation.
            val hiveOrientation: HiveOrientation = when (displayOrientation) {
                "PORTRAIT" -> HiveOrientation.PORTRAIT
                "LANDSCAPE" -> HiveOrientation.LANDSCAPE
                "BOTH" -> HiveOrientation.ALL
                else -> Configuration.hiveOrientation
            }
            val screenOrientation = Util.getSystemScreenOrientation(mActivity, hiveOrientation)
            val hiveUiOrientationController = mActivity as HiveUiOrientationController
            // These hosts are cast to HiveUiOrientationController, so both activity types must
            // implement it.
            hiveUiOrientationController.lockOrientation(screenOrientation)
        }

    }
}
