/*
 * Frame-style news view that inflates its layout into itself, shows a web view inside a
 * rounded-corner container, and can show a bottom bar with a "force" toggle. Touches on that bar
 * switch an on/off animation and text colour through the isOnForce flag. A release inside the bar
 * reports the activity's data type to NewsV2Activity.forceListener and closes the activity.
 * isForced decides whether the bar is shown, and it survives recreation through SavedState, after
 * which updateView re-runs the button and bar setup.
 */
package com.galvivo.promotion.ui.news

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.promotion.ui.RoundedCornerView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import kotlin.jvm.JvmField
import org.json.JSONObject

class NewsV2FrameView : NewsV2View {
    lateinit var bottomLayout: ConstraintLayout
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView
    private var backBtn: AppCompatImageView? = null
    /**
     * When true, the bottom bar is invisible and the content gets no bottom padding; otherwise the
     * bar shows and the content is padded by its height.
     */
    var isForced = false
    /**
     * Tracks whether the bar is currently drawn as "on", so the same animation is not restarted on
     * repeated DOWN or MOVE events.
     */
    private var isOnForce = false
    lateinit var roundedCornerView: RoundedCornerView

    constructor(
        activity: Activity,
        isForced: Boolean = true,
        url: String = "",
        basePostData: JSONObject? = null,
        showBackButton: Boolean = true
    ) : super(activity, url, basePostData, showBackButton) {
        // Assigned before initialize() so that any code it runs reads the passed values rather
        // than the defaults.
        this.isForced = isForced
        viewType = ViewType.FrameView

        initialize()
    }

    private fun initBackButton() {
        rootView.findViewById<HiveAnimationButton>(R.id.back_imageView).let {
            it.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }
            })

            // INVISIBLE rather than GONE keeps the button's space in the layout when it is hidden.
            it.visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
            backBtn = it
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        bottomLayout.visibility = if (isForced) View.INVISIBLE else View.VISIBLE
        val viewTreeObserver = bottomLayout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            // Once laid out, keep the content clear of the bottom bar
            viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (viewTreeObserver.isAlive) {
                        // The listener removes itself on the first layout pass, so the padding is
                        // set once from the bar's measured height, for example a 120 px bar gives
                        // 120 px of bottom padding.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                    if (!isForced) {
                        roundedCornerView.setPadding(0,0,0, bottomLayout.measuredHeight)
                    }
                }
            })
        }

        val displaySize = Util.getScreenSize(activity)
        // Screen height times the stored float, divided by scaledDensity, yields an sp value for
        // setTextSize. For example, 2000 px × 0.02 / 2.0 gives 20 sp.
        val textSize = displaySize.y * Util.getFloat(activity, "promotion_news_force_textView_height_percent") / resources.displayMetrics.scaledDensity
        forceTextView.setTextSize(textSize)
        forceTextView.setText(Resource.getString("hive_promotion_style_banner"))


        // DOWN turns the bar on, and MOVE turns it on or off as the finger enters or leaves it. UP
        // turns it off and fires only if released inside. Returning true consumes these events, so
        // the following MOVE and UP events keep arriving.
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()

                        if (isViewInside(view, event)) {
                            // The action runs 100 ms later on this view's queue, and only when the
                            // host is a NewsV2Activity. If forceListener is null the notification
                            // is skipped, but the activity still finishes.
                            postDelayed({
                                if (activity is NewsV2Activity) {
                                    NewsV2Activity.forceListener?.onClickedForceButton(activity.data.type)
                                    activity.finish()
                                }
                            }, 100)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, event)) {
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
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Coordinates are relative to the touched view and the edges count as inside. For a view 300
     * px wide, x = 300 is inside and x = 300.5 is not. A null view is always outside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return v?.let { view ->
            !(e.x < 0 || e.y < 0 || e.x > view.measuredWidth || e.y > view.measuredHeight)
        } ?: false
    }

    /**
     * Swaps in the off-transition drawable and starts it, then takes the text colour from the
     * theme's newsOffColor, or black if the theme does not set it.
     */
    private fun startForceOffAnimation() {
        val anim = AnimatedVectorDrawableCompat.create(activity, Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off"))
        if (anim != null) {
            forceBtn.setImageDrawable(anim)
            anim.start()
        }

        val typedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val newsOffColor = typedArray.getColor(R.styleable.NewsColorStyle_newsOffColor, Color.BLACK)
        forceTextView.setTextColor(newsOffColor)
    }

    /**
     * Mirror of startForceOffAnimation, using the on-transition drawable and newsOnColor.
     */
    private fun startForceOnAnimation() {
        val anim = AnimatedVectorDrawableCompat.create(activity, Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on"))
        if (anim != null) {
            forceBtn.setImageDrawable(anim)
            anim.start()
        }

        val typedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val newsOnColor = typedArray.getColor(R.styleable.NewsColorStyle_newsOnColor, Color.BLACK)
        forceTextView.setTextColor(newsOnColor)
    }

    /**
     * Used after a state restore, because the restored isForced can change the bar's visibility
     * and padding.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    override fun onCreateView() {
        // View.inflate with a root returns that root, so rootView here is this view itself, which
        // is why the plain findViewById calls below find the same children.
        val rootView = (View.inflate(activity, R.layout.news_frame_view, this)) as ViewGroup

        roundedCornerView = rootView.findViewById(R.id.rounded_corner)
        bottomLayout = rootView.findViewById(R.id.contentLayout_bottom)
        webView = rootView.findViewById<HiveWebView>(R.id.webView)
        forceTextView = findViewById(R.id.forceTextView)
        forceBtn = findViewById(R.id.forceBtn)

        initBackButton()
        initForceLayout()

        if (Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(1, 439f, 8.5f)
        } else {
            roundedCornerView.setScaledCornerSize(0, 456f, 8.5f)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)

            // A missing string restores to true. "true" in any letter case restores to true, and
            // any other text restores to false.
            this.isForced = state.isForced?.toBoolean() ?: true

            updateView()
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * If the superclass saves nothing, nothing is saved here either and isForced is lost.
     * Otherwise it is stored as "true" or "false".
     */
    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()?.let { parcelable ->
            SavedState(parcelable).also {
                it.isForced = isForced.toString()
            }
        }
    }

    class SavedState : AbsSavedState {
        var isForced: String? = null

        constructor(superState: Parcelable) : super(superState)

        /**
         * Writes isForced after the superclass data, and the Parcel constructor reads it back in
         * the same order; both sides must change together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(isForced)
        }

        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            isForced = source.readString()
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader) = SavedState(source, loader)

                override fun createFromParcel(source: Parcel) = SavedState(source, null)

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
