/*
 * Shows a promotion dialog built from a CustomReview inside a HiveUiActivity, with this object
 * receiving that activity's lifecycle callbacks. show stores the listener and launches the
 * activity, and onCreate then inflates the layout, fills the texts, picks the image for the
 * orientation and wires the buttons. Each button, the close icon and back press report one
 * listener event, and the buttons and close icon then finish the activity. onDestroy reports
 * onNext when the activity ends without a finish call or a recreation.
 */
package com.galvivo.promotion.ui.customreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.R
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveTextView

import kotlin.math.roundToInt

internal class PromotionCustomReview(
    private val parentActivity: Activity,
    private val customReview: CustomReview
): OnActivityLifecycle() {

    /**
     * Set by show and read by every button, back and destroy callback; while it is null, those
     * events are silently dropped.
     */
    private var listener: PromotionCustomReviewListener? = null

    private val TAG = PromotionCustomReview::class.java.simpleName
    /**
     * Becomes true in onCreate and is not cleared anywhere here, so later show calls on the same
     * instance only swap the listener.
     */
    var isShowing = false
        private set

    fun show(
        listener: PromotionCustomReviewListener
    ) {
        Logger.d(TAG, "[PromotionCustomReview] show")

        // Assigned before the isShowing check, so a repeated show call still redirects events to
        // the newest listener.
        this@PromotionCustomReview.listener = listener

        if (isShowing) {
            Logger.d(TAG, "[PromotionCustomReview] isShowing")
            return
        }

        val intent = Intent().apply {
            putExtra("hive_ui_activity_child_style", "Promotion")
        }
        HiveUiActivity.launch(parentActivity, intent, this@PromotionCustomReview)
    }

    /**
     * Divides pixels by the density ratio; at 480 dpi the ratio is 480 / 160 = 3, so 42 px becomes
     * 14.
     */
    private fun convertPxToDp(context: Context, px: Float): Float {
        val screenDensity = context.resources.displayMetrics.densityDpi.toFloat()
        return px / (screenDensity / DisplayMetrics.DENSITY_DEFAULT)
    }

    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")

        // Back press reports onNext but, unlike the buttons, does not call finish here.
        listener?.onNext()
        return false
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d(TAG, "onConfigurationChanged()")

        // Recreating reruns onCreate under the new configuration, so the image and layout
        // direction are chosen again for the new orientation.
        activity.recreate()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onCreate()")

        isShowing = true
        activity.setContentView(R.layout.hive_promotion_custom_review)

        val titleTextView = activity.findViewById<HiveTextView>(R.id.titleTextView)
        titleTextView?.text = customReview.title

        val bodyTextView = activity.findViewById<HiveTextView>(R.id.bodyTextView)
        bodyTextView?.text = customReview.msg

        // Both buttons get the same auto-size setup; a missing view simply skips its setup and its
        // click handler.
        activity.findViewById<HiveTextView>(R.id.leftButton)?.also { leftButton ->

            kotlin.runCatching {
                val defaultSize = convertPxToDp(activity, leftButton.textSize)
                // The lower auto-size bound is 70% of the current size: 14 gives 9.8, which rounds
                // to 10, with a maximum of 14 and 1 sp steps.
                val minSize = defaultSize * 0.7
                val newMinTextSize = minSize.roundToInt()
                val newMaxTextSize = defaultSize.roundToInt()
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    leftButton,
                    newMinTextSize,
                    newMaxTextSize,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }.onFailure {
                // Sizing errors are only logged; the button still gets its text and click handler
                // below.
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            leftButton.text = customReview.customButtonMsg
            leftButton.setTouchEffect {
                listener?.onCustom()
                activity.finish()
            }
        }

        activity.findViewById<HiveTextView>(R.id.rightButton)?.also { rightButton ->
            kotlin.runCatching {
                val defaultSize = convertPxToDp(activity, rightButton.textSize)
                val minSize = defaultSize * 0.7
                val newMinTextSize = minSize.roundToInt()
                val newMaxTextSize = defaultSize.roundToInt()
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    rightButton,
                    newMinTextSize,
                    newMaxTextSize,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }.onFailure {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }

            rightButton.text = customReview.reviewButtonMsg
            rightButton.setTouchEffect {
                // A blank URL opens nothing, but the review event is still reported and the
                // activity still finishes.
                if (customReview.reviewButtonUrl.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(customReview.reviewButtonUrl))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // If starting the view intent fails, the error is only logged and the flow
                    // continues to onReview.
                    activity.startActivityCatching(intent) {
                        Logger.w("[PromotionCustomReview] onCreate()\ne: " + it.message)
                    }
                }
                listener?.onReview()
                activity.finish()
            }
        }

        // The close icon reports onCancel, while back press and an unexpected destroy report
        // onNext.
        activity.findViewById<AppCompatImageView>(R.id.close_imageView)?.setOnClickListener {
            listener?.onCancel()
            activity.finish()
        }

        val isImageAlignmentRight = customReview.imageAlignmentRight

        val isTablet = Util.isTable(activity)
        // Tablets are never marked landscape here, but the checks below treat tablets the same as
        // landscape phones.
        val isLandscape = !isTablet && Util.isLandscape(activity)
        activity.findViewById<AppCompatImageView>(R.id.imageView)?.also {
            // For example, a phone in portrait gets portImage, while a tablet in either
            // orientation gets landImage.
            val url = if (isLandscape || isTablet) {
                customReview.landImage
            } else {
                customReview.portImage
            }

            // A blank URL leaves the image view unloaded and only logs a warning.
            if (url.isNotBlank()) {
                Glide.with(activity)
                    .load(url)
                    .into(it)
            } else {
                Logger.w(TAG, "ImageUrl is Blank.")
            }
        }

        if (isLandscape || isTablet) {
            // RTL reverses the horizontal order of the LinearLayout's children; in phone portrait
            // the alignment flag has no effect, and exceptions such as a missing layout are only
            // logged.
            if (isImageAlignmentRight) {
                try {
                    activity.findViewById<LinearLayout>(R.id.linearLayout).layoutDirection =
                        View.LAYOUT_DIRECTION_RTL
                } catch (e: Exception) {
                    Logger.w(TAG, "onCreate() Exception : " + e.message)
                }
            }
        }

        // Skipped when isRecreated is set, so a configuration-driven recreate does not report the
        // dialog as shown a second time.
        if (!this@PromotionCustomReview.isRecreated) {
            listener?.onDialogShow()
        }
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // Destruction without finish or recreation is still reported as onNext, so the listener
        // receives an outcome.
        if (!this@PromotionCustomReview.isCalledFinish && !this@PromotionCustomReview.isRecreated) {
            Logger.d(TAG, "unexpected onDestroy()")
            listener?.onNext()
        }
    }
}
