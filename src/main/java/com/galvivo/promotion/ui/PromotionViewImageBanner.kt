/*
 * Shows a promotion banner made from a single image, with a force button, a close button and an
 * optional remaining-time label. onCreateView inflates the layout, hides the web view and spinner,
 * and looks up the views. It also wires the touch handlers and leaves the banner INVISIBLE. show()
 * then picks a portrait or landscape image URL and loads it with Glide. Success or failure reveals
 * the banner and the layout given to addViewSelf; success notifies the banner listener, failure
 * closes. onCreateView must run before show(), the touch handlers or text sizing, because they use
 * lateinit views that onCreateView assigns.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.load.engine.GlideException
import com.galvivo.core.Logger
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.PromotionCustomViewRoundedCorner
import com.galvivo.promotion.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionViewImageBanner : PromotionView {
    /**
     * Set to this at the end of onCreateView, so the Glide callbacks in show() change its
     * visibility only after the view is created.
     */
    private var imageBannerInstance: PromotionViewImageBanner? = null
    internal var promotionViewImageBannerListener: PromotionViewImageBannerListener? = null
    /**
     * True while a press on the close button is active and the finger is inside it. Animations are
     * triggered only when this flag flips, so on and off animations never repeat.
     */
    private var isOnClose: Boolean = false
    /**
     * Same press-tracking flag as isOnClose, but for the force button layout.
     */
    private var isOnForce: Boolean = false
    /**
     * Recorded by addViewSelf and made VISIBLE by either Glide callback in show().
     */
    private var targetMainLayout: FrameLayout? = null

    private lateinit var imageView: ImageView
    private lateinit var closeBtn: AppCompatImageView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView
    /**
     * elapsedRealtime of the last image tap that was passed to the listener; 0 until the first
     * one.
     */
    private var mLastClickTime: Long = 0
    /**
     * Stays -1 with the three-argument constructor, and updateForceTextIfBanner maps -1 to the
     * default text.
     */
    private var mDontShowAgainPeriod: Int = -1

    /**
     * Sets the force text right after the superclass constructor returns. forceTextView is
     * lateinit, so it must already be assigned by then or this throws
     * UninitializedPropertyAccessException.
     */
    constructor (
            activity: Activity, webViewInfo: WebViewInfo, showAlways: String, dontShowAgainPeriod: Int)
            : super(activity, webViewInfo, showAlways) {
        this.mDontShowAgainPeriod = dontShowAgainPeriod
        updateForceTextIfBanner(webViewInfo, forceTextView, this.mDontShowAgainPeriod)
    }

    constructor (
            activity: Activity, webViewInfo: WebViewInfo,
            showAlways: String)
            : super(activity, webViewInfo, showAlways)

    /**
     * Looks up the force and close views and attaches press handlers. DOWN, UP and MOVE return
     * true so the view keeps receiving the rest of the gesture; any other action returns false and
     * leaves the press flags unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun drawOutline(webViewInfo: WebViewInfo) {
        val forceBtnLayout = findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        forceBtnLayout.setOnTouchListener { v: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onTouchForceDown()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    onTouchForceUp(webViewInfo, v, event)
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    onTouchForceMove(v, event)
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }

        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onTouchCloseDown()
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    onTouchCloseUp(v, event)
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    onTouchCloseMove(v, event)
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Shows the remaining-time block only when visiable is exactly "y" and both message and time
     * are non-blank. TextUtils.equals returns false for a null value, so a missing eventPeriod
     * keeps the layout as inflated.
     */
    private fun drawRemainTimeLayout() {
        if (!TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) {
            return
        }

        if (mWebViewInfo.bannerDetail?.eventPeriod?.message.isNullOrBlank() ||
                mWebViewInfo.bannerDetail?.eventPeriod?.time.isNullOrBlank()) {
            return
        }

        val remainTimelayout = mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
        remainTimelayout.visibility = VISIBLE

        remainTimeTitleTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.time
    }

    private fun onTouchForceDown() {
        if (!isOnForce) {
            isOnForce = true
            startForceOnAnimation()
        }
    }

    /**
     * Fires only if the press is still active and the finger lifts inside the view. onForce runs
     * before onClose, and nulling the listener stops any later gesture from firing it again.
     */
    private fun onTouchForceUp(webViewInfo: WebViewInfo, v: View, e: MotionEvent) {
        if (isOnForce) {
            isOnForce = false
            if(isViewInside(v, e)) {
                if (buttonClickedListener != null) {
                    buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                    buttonClickedListener?.onClose()
                    buttonClickedListener = null
                }
            }
        }
    }

    /**
     * Dragging out of the button plays the off animation and cancels the press, so a later UP does
     * nothing. Dragging back in re-arms it.
     */
    private fun onTouchForceMove(v: View, e: MotionEvent) {
        if (isViewInside(v, e)) {
            if (!isOnForce) {
                isOnForce = true
                startForceOnAnimation()
            }
        } else {
            if (isOnForce) {
                isOnForce = false
                startForceOffAnimation()
            }
        }
    }

    /**
     * Coordinates are relative to the view, and the edges count as inside. With a width of 200, x
     * = 200 is inside and x = 200.5 is outside. A null view is never inside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if (v == null) false else
            (e.x < 0.0f || e.y < 0.0f || e.x > v.measuredWidth || e.y > v.measuredHeight)
                    .not()
    }

    private fun onTouchCloseDown() {
        if (!isOnClose) {
            isOnClose = true
            startCloseOnAnimation()
        }
    }

    /**
     * Same rule as onTouchForceUp, but only onClose is called before the listener is cleared.
     */
    private fun onTouchCloseUp(v: View, e: MotionEvent) {
        if (isOnClose) {
            isOnClose = false
            if (isViewInside(v, e)) {
                if (buttonClickedListener != null) {
                    buttonClickedListener?.onClose()
                    buttonClickedListener = null
                }
            }
        }
    }

    private fun onTouchCloseMove(v: View, e: MotionEvent) {
        if (isViewInside(v, e)) {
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

    /**
     * Defers sizing until the force button has a nonzero measured height; returning true lets
     * those frames draw unchanged. Then the listener removes itself and converts pixels to sp.
     * Example on a phone with height 100 px and scaledDensity 2.0: 100 * 0.46 / 2 = 23 sp for the
     * force text, and 23 * 0.86 = 19.78 sp for both remaining-time texts. Returning false cancels
     * that draw so the next one uses the new sizes.
     */
    private fun setAutoTextSize() {
        val observer: ViewTreeObserver = viewTreeObserver
        if (observer.isAlive) {
            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    val isTablet = resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
                    val ratio = if (isTablet) 0.55f else 0.46f
                    val remainTimeTextScale = if (isTablet) 0.9f else 0.86f
                    val textSizeForce = (forceBtn.measuredHeight * ratio) / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = textSizeForce
                    remainTimeTitleTextView.textSize = textSizeForce * remainTimeTextScale
                    remainTimeTextView.textSize = textSizeForce * remainTimeTextScale
                    return false
                }
            })
        }
    }

    /**
     * Switches the shared layout to image mode. The child container wraps its content, and the web
     * view, spinner and top rounded child are hidden.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupImageView() {
        val childLayout: ConstraintLayout =
                mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_banner_child_layout"))
        childLayout.layoutParams.width = LayoutParams.WRAP_CONTENT
        childLayout.layoutParams.height = LayoutParams.WRAP_CONTENT
        val childView: PromotionCustomViewRoundedCorner =
                mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_banner_child_layout_top"))
        childView.visibility = GONE

        val webView: WebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.visibility = GONE

        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_spinner?.visibility = GONE

        // Returns true for every event so this listener receives the ACTION_UP. Example: with the
        // last tap at 5000 ms, a tap at 5600 is dropped because 600 < 1000. mLastClickTime stays
        // 5000, so a tap at 6000 is accepted.
        imageView.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_UP) {
                // Ignore repeated taps within the click interval
                if (SystemClock.elapsedRealtime() - mLastClickTime < MIN_CLICK_INTERVAL) {
                    return@setOnTouchListener false
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                promotionViewImageBannerListener?.onTouch(mWebViewInfo)
            }
            return@setOnTouchListener true
        }

        imageView.visibility = VISIBLE
    }

    /**
     * Each of the four animation helpers creates a fresh animated vector and starts it. If create
     * returns null, the button keeps its current drawable.
     */
    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val drawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (drawableCompat != null) {
            closeBtn.setImageDrawable(drawableCompat)
            drawableCompat.start()
        }
    }

    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val drawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (drawableCompat != null) {
            closeBtn.setImageDrawable(drawableCompat)
            drawableCompat.start()
        }
    }

    private fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val drawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (drawableCompat != null) {
            forceBtn.setImageDrawable(drawableCompat)
            drawableCompat.start()
        }
        // The text colour changes even when the animated drawable could not be created.
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    private fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val drawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (drawableCompat != null) {
            forceBtn.setImageDrawable(drawableCompat)
            drawableCompat.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    /**
     * Periods 2 to 7 select a per-period string, so 3 reads "..._period_3". Values such as 0, -1
     * or 8 become 1 and use the default string. If the string lookup returns null, the text is
     * left as it was.
     */
    private fun updateForceTextIfBanner(webViewInfo: WebViewInfo, textView: TextView, dontShowAgainPeriod: Int) {
        var period = dontShowAgainPeriod
        // Periods outside 1..7 fall back to the default text
        if (period !in 1..7) {
            period = 1
        }

        if (period > 1) {
            val resName = "hive_promotion_style_banner_dont_show_again_period_${period}"
            Resource.getString(mActivity, resName)?.let {
                textView.text = it
            }
        } else {
            Resource.getString(mActivity, "hive_promotion_style_banner")?.let {
                textView.text = it
            }
        }
    }

    /**
     * Only stores the layout so that show() can reveal it; it does not add this view to it.
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        this.targetMainLayout = mMainLayout
    }

    /**
     * Clears the children without requesting a layout, rebuilds from mUrl (or an empty string) and
     * loads the image again. onCreateView sets INVISIBLE, so the banner stays hidden until a Glide
     * callback. The press flags and mLastClickTime keep their values.
     */
    override fun reCreate() {
        removeAllViewsInLayout()
        onCreateView(mUrl?:"")
        show()
    }

    /**
     * The button's measured size can change with the configuration, so sizing is re-registered and
     * the force text reapplied.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    @MainThread
    override fun show() {
        // Uses the URL for the current orientation and falls back to imageUrl when that is blank.
        // Without bannerDetail it stays null.
        var imageUrl: String? = null
        mWebViewInfo.bannerDetail?.let {
            imageUrl = if (Util.isPortrait(mActivity)) {
                it.portImageUrl
            } else {
                it.landImageUrl
            }
            if (imageUrl.isNullOrBlank()) {
                imageUrl = it.imageUrl
            }
        }

        // Both callbacks return false, so Glide still applies the result to imageView itself.
        val listener = object: RequestListener<Drawable> {
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                Logger.d(TAG, "show($imageUrl) onResourceReady()\n")
                targetMainLayout?.visibility = View.VISIBLE
                imageBannerInstance?.visibility = View.VISIBLE

                promotionViewImageBannerListener?.onLoadingComplete(mWebViewInfo)
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // A failed load still reveals the views, then asks the button listener to close
                // the banner.
                Logger.w(TAG, "show($imageUrl) onLoadFailed()\nGlideException: $e")
                targetMainLayout?.visibility = View.VISIBLE
                imageBannerInstance?.visibility = View.VISIBLE

                buttonClickedListener?.onClose()
                return false
            }
        }

        // override(3000) requests a 3000 x 3000 pixel target size in place of the view's measured
        // size, and skipMemoryCache(false) keeps the memory cache in use.
        this.let {
            Glide
                .with(mActivity)
                .load(imageUrl)
                .skipMemoryCache(false)
                .override(3000)
                .listener(listener)
                .into(imageView)
        }
    }

    /**
     * The order matters: imageView and the remaining-time views are assigned before setupImageView
     * and drawRemainTimeLayout use them. drawOutline assigns forceBtn and forceTextView, which
     * setAutoTextSize and updateForceTextIfBanner need.
     */
    override fun onCreateView(url: String) {
        val context = mActivity.getResourceContext()
        mRoot = inflate(
            context, Resource.getLayoutId(
                context,
                "promotion_view_banner"
            ), this
        ) as PromotionView
        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        mWebView = HiveWebView(mActivity)
        remainTimeTitleTextView =  mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))

        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)

        imageBannerInstance = this
        visibility = View.INVISIBLE
    }

    /**
     * Hands back the layout's web view already hidden, since this banner shows only an image.
     */
    override fun onCreateWebView(): HiveWebView {
        val webView: HiveWebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.visibility = GONE
        return webView
    }

    /**
     * A null argument is ignored, so this setter cannot clear an existing listener.
     */
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        if(listener != null) {
            this.promotionViewImageBannerListener = listener
        }
    }

    /**
     * Receives the banner's image-load success and accepted image taps, both with the banner's
     * WebViewInfo.
     */
    interface PromotionViewImageBannerListener {
        fun onLoadingComplete(webViewInfo: WebViewInfo)
        fun onTouch(webViewInfo: WebViewInfo)
    }

    companion object {
        /**
         * Minimum gap, in milliseconds of elapsedRealtime, between accepted image taps.
         */
        private const val MIN_CLICK_INTERVAL: Long = 1000
    }
}
