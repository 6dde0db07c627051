/*
 * Shows a promotion page fullscreen in a web view, with a bottom bar of back, forward, refresh and
 * close buttons. onCreateView inflates the layout into this view, loads the URL and wires the
 * buttons. When the host is a HiveUiActivity or NewsV2Activity, it also locks the screen
 * orientation, and the close button unlocks it again before reporting onClose. onCreateWebView
 * supplies the web view and the progress bars from that layout. A history listener re-tints the
 * buttons from the back/forward list, so their enabled state follows what navigation is possible.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.common.controller.HiveUiOrientationController
import com.galvivo.ui.effect.setTouchEffect

class PromotionCustomViewFullscreen : PromotionView {

    /**
     * Set only by onCreateWebView. Every button handler and the history listener use it, so as a
     * lateinit it must be assigned before any of them run.
     */
    private lateinit var myWebView: HiveWebView

    internal lateinit var btnPrev: ImageView
    internal lateinit var btnNext: ImageView
    internal lateinit var btnRefresh: ImageView
    internal lateinit var btnClose: ImageView

    constructor(activity: Activity, url: String) : super(activity, url)
    constructor(activity: Activity, webViewInfo: PromotionView.WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    override fun onCreateView(url: String) {
        mRoot = inflate(
                mActivity,
                Resource.getLayoutId(mActivity, name = "promotion_customview_v2_full"),
                this
        ) as PromotionView

        showWebView(url)
        initButtons()

        val activity = mActivity

        // Only these two host types are locked, and the cast below assumes both implement
        // HiveUiOrientationController. Any other activity keeps its current orientation.
        if (activity is HiveUiActivity || activity is NewsV2Activity) {
            val sysOri: Int

            val displayOrientation = mWebViewInfo.displayOrientation
            // Maps the promotion's orientation string onto the SDK enum. For example "BOTH"
            // becomes HiveOrientation.ALL, while any unrecognised value falls back to the global
            // Configuration.hiveOrientation.
            val hiveOrientation: HiveOrientation = when (displayOrientation) {
                "LANDSCAPE" -> HiveOrientation.LANDSCAPE
                "PORTRAIT" -> HiveOrientation.PORTRAIT
                "BOTH" -> HiveOrientation.ALL
                else -> Configuration.hiveOrientation
            }
            // Turns the chosen orientation into a system screen-orientation value for this
            // activity, which is then handed to lockOrientation.
            sysOri = Util.getSystemScreenOrientation(activity, hiveOrientation)

            (activity as HiveUiOrientationController).lockOrientation(sysOri)
        }
    }

    private fun initButtons() {
        val promotion_customview_v2_bottom = findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom"))
        btnPrev = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close"))

        // Tints and click handlers are applied only when appearance is present. Without it the
        // buttons still get their icons below but have no touch actions.
        mWebViewInfo.appearance?.let { appearance ->
            // init bottom
            promotion_customview_v2_bottom.setBackgroundColor(Color.parseColor(appearance.navbarColor))

            // init button backgrounds
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

            btnPrev.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                // A zero offset means there is no page to step to, so the tap does nothing.
                // Otherwise the web view moves through its history by that many steps.
                if (backUrlIndex != 0)
                    myWebView.goBackOrForward(backUrlIndex)
            }

            btnNext.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                if (forwardUrlIndex != 0)
                    myWebView.goBackOrForward(forwardUrlIndex)
            }

            btnRefresh.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }

            btnClose.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                // The history listener is dropped and the orientation lock taken in onCreateView
                // is released before the close is reported, so the host is left unlocked.
                if (mWebViewHistoryListener != null) {
                    mWebViewHistoryListener = null
                }
                val activity = mActivity
                if (activity is HiveUiActivity || activity is NewsV2Activity) {
                    (activity as HiveUiOrientationController).unlockOrientation()
                }

                buttonClickedListener?.onClose()
            }
        }

        // set buttons
        btnPrev.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        // button listener for history events
        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                val list = myWebView.copyBackForwardList()
                // An empty history means nothing is loaded yet. Back and forward are switched off,
                // and refresh stays on so the page can be retried.
                if (list.size == 0) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                    return
                }

                val currentItem = list.getItemAtIndex(list.currentIndex)
                // When the current URL contains the embedded error page name, every navigation
                // button is disabled, refresh included.
                val isErrorPage = if (currentItem != null) currentItem.url.contains("hive_error_embed.html") else false

                if (isErrorPage) {
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, false)
                } else {
                    // Back and forward are enabled only when their offsets are nonzero, and
                    // refresh is on for any normal page.
                    if (backUrlIndex == 0)
                        updateButtons(btnPrev, false)
                    else
                        updateButtons(btnPrev, true)

                    if (forwardUrlIndex == 0)
                        updateButtons(btnNext, false)
                    else
                        updateButtons(btnNext, true)
                    updateButtons(btnRefresh, true)
                }
            }
        }
    }

    /**
     * Enabled buttons take the frame color and disabled ones the inactive navbar color, so the
     * tint shows the state alongside isEnabled.
     */
    private fun updateButtons(imageView: ImageView, enable: Boolean) {
        imageView.isEnabled = enable

        if (enable) {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.frameColor))
        } else {
            imageView.setColorFilter(Color.parseColor(mWebViewInfo.appearance?.navbarButtonInactiveColor))
        }
    }

    /**
     * Looks up the web view and both progress bars by resource name in this view's layout, stores
     * them in fields and returns the web view.
     */
    override fun onCreateWebView(): HiveWebView {
        myWebView = findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_customview_v2_webview"))

        promotion_view_spinner = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar"))

        return myWebView
    }
}
