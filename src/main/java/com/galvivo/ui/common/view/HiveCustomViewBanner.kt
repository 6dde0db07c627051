/*
 * Shows a web page inside a framed banner with a bottom bar of back, forward, refresh and close
 * buttons, coloured from the banner data. The init block copies the data, builds a page client and
 * a progress client, and passes them with the url, postData and token to initialize. onCreateView
 * inflates the layout, binds the WebView, both progress bars and the buttons, and registers back
 * handling. The clients touch lateinit views set in onCreateView, so those views must exist before
 * any page event arrives. Closing always goes through listener.onClosed, from the close button or
 * from a back press with no history.
 */
package com.galvivo.ui.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.effect.setTouchEffect

/**
 * Suppresses the lint warning about lacking the standard View constructors, since this view needs
 * an activity and banner data.
 */
@SuppressLint("ViewConstructor")
internal class HiveCustomViewBanner(
    activity : Activity,
    data : HiveCustomViewBannerData,
    private val listener: OnClosedListener?
) : HiveView(activity) {

    /**
     * Each colour string goes through Color.parseColor, so it must be a form that call accepts,
     * such as "#RRGGBB"; anything else throws IllegalArgumentException while buttons are set up or
     * updated.
     */
    data class ViewAppearance (
        val frameColor: String,
        val navbarColor: String,
        val navbarButtonInactiveColor: String
    )

    private val appearance : ViewAppearance
    private val url: String
    private val postData: String
    private val token: OauthToken?
    private val schemeHandler: SchemeHandler
    /**
     * Optional delegate, consulted only for file chooser requests.
     */
    private val chromeClient: WebChromeClient?

    private val mWebViewClient: HiveWebViewClient
    private val mChromeClient: WebChromeClient

    /**
     * Assigned in initButtons; read by checkHistoryAndUpdateButton after every finished page load.
     */
    private lateinit var btnClose : ImageView
    private lateinit var btnPrev : ImageView
    private lateinit var btnNext : ImageView
    private lateinit var btnRefresh : ImageView

    private lateinit var spinnerProgressBar : ProgressBar
    private lateinit var loadingProgressBar : ProgressBar

    /**
     * Fields are filled before the clients are built because HiveWebViewClient takes schemeHandler
     * at construction.
     */
    init {
        this.appearance = data.appearance
        this.url = data.url
        this.postData = data.postData
        this.token = data.token
        this.schemeHandler = data.schemeHandler
        this.chromeClient = data.chromeClient

        mWebViewClient = object : HiveWebViewClient(schemeHandler) {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Raises the spinner above its siblings so the WebView does not cover it.
                spinnerProgressBar.bringToFront()
                spinnerProgressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                spinnerProgressBar.visibility = View.GONE
                // Button states are recomputed after every finished load, including loads of the
                // error page.
                checkHistoryAndUpdateButton()
            }

            override fun receivedErrorEvent(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Any reported error replaces the page with the bundled error page.
                showErrorPage(view)
            }

            private fun showErrorPage(view: WebView?) {
                // Stops the failing load, then loads the local error page with the game language
                // as a query parameter; that URL is what checkHistoryAndUpdateButton detects.
                view?.stopLoading()

                val lang = Configuration.gameLanguage
                view?.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=$lang")
            }
        }

        mChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                spinnerProgressBar.progress = newProgress

                loadingProgressBar.progress = newProgress

                // For example, 99 keeps the bar shown and 100 hides it; INVISIBLE keeps its layout
                // space so the page does not shift.
                if (newProgress >= 100)
                    loadingProgressBar.visibility = View.INVISIBLE
                else
                    loadingProgressBar.visibility = View.VISIBLE
            }

            @RequiresApi(21)
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // The return inside let leaves onShowFileChooser with the delegate's answer; the
                // default handling is used only when no delegate was supplied.
                chromeClient?.let {
                    return it.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }

                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }

        // Init components
        initialize(activity, url, postData, token, mWebViewClient, mChromeClient)
    }

    /**
     * Derives button states from the WebView's back/forward list, so it must run after the WebView
     * and buttons are bound.
     */
    private fun checkHistoryAndUpdateButton() {
        val history = webView.copyBackForwardList()
        val historyCount = history.size 

        // With an empty history only refresh is enabled.
        if (historyCount == 0) {
            updateButtons(this.btnPrev, false)
            updateButtons(this.btnNext, false)
            updateButtons(this.btnRefresh, true)
        } else {
            // The current entry counts as the error page when its URL contains the error file
            // name; a missing entry or URL counts as a normal page. On the error page all three
            // buttons are disabled.
            val isErrorPage = history.getItemAtIndex(history.currentIndex)?.url?.contains("hive_error_embed.html") ?: false
            if (isErrorPage) {
                updateButtons(this.btnPrev, false)
                updateButtons(this.btnNext, false)
                updateButtons(this.btnRefresh, false)
            } else {
                // A zero from getBackUrlIndex or getForwardUrlIndex disables that direction.
                if (getBackUrlIndex() == 0) updateButtons(this.btnPrev, false)
                else updateButtons(this.btnPrev, true)

                if (getForwardUrlIndex() == 0) updateButtons(this.btnNext, false)
                else updateButtons(this.btnNext, true)

                updateButtons(this.btnRefresh, true)
            }
        }
    }

    private fun initButtons() {
        val bottomLayout = findViewById<LinearLayout>(
            Resource.getViewId(activity, "promotion_customview_v2_bottom")
        )
        val bgLayout = findViewById<LinearLayout>(
            Resource.getViewId(activity, "promotion_customview_v2_bg")
        )

        this.btnPrev = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_btn_prev")
        )
        this.btnNext = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_btn_next")
        )
        this.btnRefresh = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_btn_refresh")
        )
        this.btnClose = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_btn_close")
        )

        // The background's current drawable must be a GradientDrawable, or this cast throws
        // ClassCastException.
        val border = bgLayout.background.current as GradientDrawable

        border.setColor(Color.parseColor(appearance.frameColor))
        bottomLayout.setBackgroundColor(Color.parseColor(appearance.navbarColor))

        this.btnPrev.setColorFilter(Color.parseColor(appearance.frameColor))
        this.btnNext.setColorFilter(Color.parseColor(appearance.frameColor))
        this.btnRefresh.setColorFilter(Color.parseColor(appearance.frameColor))
        this.btnClose.setColorFilter(Color.parseColor(appearance.frameColor))

        // The step count is recomputed at click time, and a zero step is ignored, so the button
        // does nothing even while its tint is stale.
        this.btnPrev.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
            if (getBackUrlIndex() != 0) webView.goBackOrForward(getBackUrlIndex())
        }
        this.btnNext.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
            if (getForwardUrlIndex() != 0) webView.goBackOrForward(getForwardUrlIndex())
        }
        this.btnRefresh.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
            webView.reload()
        }
        // The view does not remove itself; the listener decides what closing means.
        this.btnClose.setTouchEffect(color = Color.parseColor(appearance.frameColor)) {
            listener?.onClosed()
        }

        this.btnPrev.setImageResource(
            Resource.getDrawableId(activity, "promotion_customview_btn_prev_vector"))
        this.btnNext.setImageResource(
            Resource.getDrawableId(activity, "promotion_customview_btn_next_vector"))
        this.btnRefresh.setImageResource(
            Resource.getDrawableId(activity, "promotion_customview_btn_refresh_vector"))
        this.btnClose.setImageResource(
            Resource.getDrawableId(activity, "promotion_customview_btn_close_vector"))
    }

    /**
     * The callback is tied to the activity's lifecycle and is always enabled. Each back press
     * first walks back through WebView history; only when none is left does it notify the
     * listener.
     */
    private fun onBackPressed(activity: ComponentActivity) {
        activity.onBackPressedDispatcher.addCallback(
            activity,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        Logger.d("[HiveCustomViewBanner] onBackPressed goBack()")
                        webView.goBack()
                    } else {
                        Logger.d("[HiveCustomViewBanner] onBackPressed activity finish()")
                        listener?.onClosed()
                    }
                }
            }
        )
    }

    /**
     * The tint shows the state, frameColor when enabled and navbarButtonInactiveColor when
     * disabled.
     */
    private fun updateButtons(button: ImageView, isEnabled: Boolean) {
        button.isEnabled = isEnabled

        if (isEnabled)
            button.setColorFilter(
                Color.parseColor(this.appearance.frameColor))
        else
            button.setColorFilter(
                Color.parseColor(this.appearance.navbarButtonInactiveColor))
    }

    /**
     * The binding order matters: webView is assigned first because the button handlers and history
     * checks read it, and the progress bars must be bound before any page event.
     */
    override fun onCreateView(activity: Activity) {
        mRoot = inflate(activity,
            Resource.getLayoutId(activity, "promotion_customview_v2_banner"), this) as HiveView

        // Set the WebView
        val webView : HiveWebView = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_webview")
        )
        // Stores the view in the inherited webView field that the navigation code uses.
        this.webView = webView

        // Setup spinner progressbar
        this.spinnerProgressBar = findViewById(
            Resource.getViewId(activity, "promotion_view_spinner")
        )

        // Setup loading progressbar
        this.loadingProgressBar = findViewById(
            Resource.getViewId(activity, "promotion_customview_v2_loadingbar")
        )

        // Setup buttons
        initButtons()

        // Setup onBackPressed
        if (activity is ComponentActivity)
            // Only a ComponentActivity has an OnBackPressedDispatcher, so a plain Activity gets no
            // back handling from this view.
            onBackPressed(activity)
    }
}
