/*
 * Promotion banner view that hosts a HiveWebView above a bottom bar holding previous, next,
 * refresh and close buttons. onCreateView inflates the layout into this view, shows the URL, then
 * calls initButtons. initButtons binds the buttons, tints them and sets their click actions from
 * the appearance settings, and installs a history listener. That listener reads the WebView's
 * back/forward list and enables or disables the buttons. Previous and next move through history by
 * the backUrlIndex and forwardUrlIndex step counts.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

internal class PromotionCustomViewBanner : PromotionView {
    /**
     * Set in onCreateWebView. Reading it before then throws, because it is lateinit.
     */
    private lateinit var myWebView : HiveWebView
    internal lateinit var btnPrev : ImageView
    internal lateinit var btnNext : ImageView
    internal lateinit var btnRefresh : ImageView
    internal lateinit var btnClose : ImageView

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)
    constructor(activity: Activity, url: String) : super(activity, url)

    /**
     * Must run after the layout is inflated, so that the view ids resolve inside this view.
     */
    private fun initButtons(){
        val btnBottombar = findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bottom"))
        val outerBgView = findViewById<LinearLayout>(Resource.getViewId(mActivity, "promotion_customview_v2_bg"))
        btnPrev = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_prev"))
        btnNext = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_next"))
        btnRefresh = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_refresh"))
        btnClose = findViewById<ImageView>(Resource.getViewId(mActivity, "promotion_customview_v2_btn_close"))

        val appearance = mWebViewInfo.appearance
        // With a null appearance, no colors or click actions are set, but the icons and the
        // history listener are still installed.
        if (appearance != null) {
            (outerBgView.background.current as GradientDrawable).setColor(Color.parseColor(appearance.frameColor))
            btnBottombar.setBackgroundColor(Color.parseColor(appearance.navbarColor))
            btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
            btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
            btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
            btnClose.setColorFilter(Color.parseColor(appearance.frameColor))
            btnPrev.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                // The index is passed as a step count to goBackOrForward, where negative steps go
                // back and positive steps go forward. A value of 0 skips the call.
                if(backUrlIndex != 0){
                    myWebView.goBackOrForward(backUrlIndex)
                }
            }
            btnNext.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                if(forwardUrlIndex != 0){
                    myWebView.goBackOrForward(forwardUrlIndex)
                }
            }
            btnRefresh.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                myWebView.reload()
            }
            btnClose.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
                // Closing drops the history listener so the buttons stop updating, then tells the
                // close listener if one is set.
                if(mWebViewHistoryListener != null){
                    mWebViewHistoryListener = null
                }
                if (buttonClickedListener != null) {
                    buttonClickedListener!!.onClose()
                }
            }
        }
        // Icons are set whether or not an appearance is present.
        btnPrev.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_prev_vector"))
        btnNext.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_next_vector"))
        btnRefresh.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_refresh_vector"))
        btnClose.setImageResource(Resource.getDrawableId(mActivity, "promotion_customview_btn_close_vector"))

        mWebViewHistoryListener = object : PromotionWebViewHistoryListener {
            override fun checkHistoryAndUpdateButtons() {
                val history = myWebView.copyBackForwardList()

                // With an empty history there is nothing to step through, but reloading is still
                // allowed.
                if(history.size == 0){
                    updateButtons(btnPrev, false)
                    updateButtons(btnNext, false)
                    updateButtons(btnRefresh, true)
                }else{
                    val item = history.getItemAtIndex(history.currentIndex)
                    // On the embedded error page, all three buttons are disabled, refresh
                    // included.
                    if(item != null && item.url.contains("hive_error_embed.html")){
                        updateButtons(btnPrev, false)
                        updateButtons(btnNext, false)
                        updateButtons(btnRefresh, false)
                    }else{
                        // For example, backUrlIndex 0 with forwardUrlIndex -1 disables previous
                        // and enables next.
                        if(backUrlIndex == 0){
                            updateButtons(btnPrev, false)
                        }else{
                            updateButtons(btnPrev, true)
                        }
                        if(forwardUrlIndex == 0){
                            updateButtons(btnNext, false)
                        }else{
                            updateButtons(btnNext, true)
                        }
                        updateButtons(btnRefresh, true)
                    }
                }
            }
        }
    }

    /**
     * Sets isEnabled and tints the icon to match: the frame color when enabled, and the inactive
     * navbar button color when disabled.
     */
    private fun updateButtons(img : ImageView, isEnable : Boolean){
        img.isEnabled = isEnable
        if(isEnable){
            val appearance = mWebViewInfo.appearance
            img.setColorFilter(Color.parseColor(appearance?.frameColor))
        }else{
            val appearance = mWebViewInfo.appearance
            img.setColorFilter(Color.parseColor(appearance?.navbarButtonInactiveColor))
        }
    }

    /**
     * Inflation must come first, because both showWebView and initButtons look up views in the
     * inflated layout.
     */
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_customview_v2_banner"), this) as PromotionView
        showWebView(url)
        initButtons()
    }

    /**
     * Binds the WebView and both progress bars from the inflated layout, and returns the WebView
     * as this view's web content.
     */
    override fun onCreateWebView() : HiveWebView {
        myWebView = findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_customview_v2_webview"))
        promotion_view_spinner = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_customview_loading_progress = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_customview_v2_loadingbar"))
        return myWebView
    }
}
