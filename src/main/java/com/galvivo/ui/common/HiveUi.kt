/*
 * Shows one SDK view inside a HiveUiActivity. show() launches that activity with this object as
 * its lifecycle callback, and onCreate builds the view that matches the data's runtime type. Back
 * presses and the view's own close events both lead to onClosed, which notifies the listener and
 * finishes the launched activity. onDestroy notifies the listener only when the inherited
 * isCalledFinish and isRecreated flags are both false.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.HiveViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.ui.common.view.HiveFullscreenView
import com.galvivo.ui.common.view.HiveView

class HiveUi(private val activity: Activity, private val hiveViewData: HiveViewData) : OnActivityLifecycle() {
    private val TAG = HiveUi::class.java.simpleName

    /**
     * The activity given to onCreate, not the one used to launch; onClosed finishes this one, and
     * it stays null until onCreate runs.
     */
    private var launcherActivity: Activity? = null
    private var hiveView: HiveView? = null
    private var listener: OnClosedListener? = null

    private fun onClosed() {
        Logger.d(TAG, "onClosed()")
        listener?.onClosed()
        launcherActivity?.finish()
    }

    /**
     * Keeps a single listener, overwriting any earlier one, and returns this so it can be chained
     * before show().
     */
    fun addOnClosedListener(listener: OnClosedListener): HiveUi {
        this.listener = listener
        return this
    }

    /**
     * Lets the view use back presses for its own navigation first, and closes otherwise. Always
     * returns true, so every press is handled here.
     */
    override fun onBackPressed(): Boolean {
        Logger.d(TAG, "onBackPressed()")
        hiveView?.let {
            if (it.canGoBack()) {
                Logger.d("[HiveView] onBackPressed goBack()")
                it.goBack()
                return true
            }
        }
        Logger.d("[HiveView] onBackPressed activity finish()")
        onClosed()
        return true
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        launcherActivity = activity
        activity.setContentView(R.layout.hive_socialv4_ui)
        val layout: FrameLayout = activity.findViewById(R.id.socialv4_layout)
        // Each view's close callback routes to onClosed, so closing from inside the view behaves
        // like closing from the back key. Any other data type yields null, and the activity is
        // finished directly rather than through onClosed.
        hiveView = when (hiveViewData) {
            is HiveCustomViewBannerData -> HiveCustomViewBanner(activity, hiveViewData, object : OnClosedListener {
                override fun onClosed() {
                    this@HiveUi.onClosed()
                }
            })

            is HiveFullscreenViewData -> HiveFullscreenView(activity, hiveViewData, object : OnClosedListener {
                override fun onClosed() {
                    this@HiveUi.onClosed()
                }
            })

            else -> null
        }.apply {
            if (this != null) {
                layout.addView(this)
            } else {
                Logger.w(TAG, "HiveView did not create. will finish()")
                activity.finish()
            }
        }
    }

    override fun onDestroy(activity: Activity) {
        Logger.d(TAG, "onDestroy()")
        // Both flags must be false; a finish or recreation skips the notice, so the listener is
        // not told of a close from this path.
        if (isCalledFinish.not()) {
            if (isRecreated.not()) {
                Logger.d(TAG, "unexpected onDestroy()")
                listener?.onClosed()
            }
        }
    }

    fun show() {
        Logger.d(TAG, "show()")
        // Fullscreen data asks the activity for a clear background through the
        // hive_ui_clear_background extra; other types send an intent with no extras.
        Intent().apply {
            if (hiveViewData is HiveFullscreenViewData) {
                putExtra("hive_ui_clear_background", true)
            }
        }.also {
            HiveUiActivity.launch(activity, it, this)
        }
    }

    companion object {
        /**
         * Wraps a lambda as an OnClosedListener for use with addOnClosedListener.
         */
        fun onClosedListener(block: () -> Unit): OnClosedListener = object : OnClosedListener {
            override fun onClosed() = block()
        }
    }
}
