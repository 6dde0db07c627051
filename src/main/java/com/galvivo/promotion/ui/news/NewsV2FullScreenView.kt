/*
 * Full-screen news view that inflates its layout into itself, binds the web view, and wires a back
 * button to onBackPressed and a close button that finishes the activity. When hosted by a
 * NewsV2Activity, it also locks the screen orientation chosen by the orientation string given at
 * construction.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

class NewsV2FullScreenView : NewsV2View {
    val orientation: String
    private var backBtn: HiveAnimationButton? = null
    private var closeBtn: HiveAnimationButton? = null
    private lateinit var rootView: ViewGroup

    constructor(
        activity: Activity,
        url: String = "",
        basePostData: JSONObject? = null,
        showBackButton: Boolean = true,
        orientation: String = ""
    ) : super(activity, url, basePostData, showBackButton) {
        this.orientation = orientation
        viewType = ViewType.FullScreenView

        initialize()
    }

    private fun initBackButton() {
        rootView.findViewById<HiveAnimationButton>(R.id.back_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onBackPressed()
                }
            })

            // INVISIBLE keeps the button's layout space when it is hidden.
            visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
            backBtn = this
        }
    }

    private fun initCloseButton() {
        rootView.findViewById<HiveAnimationButton>(R.id.close_imageView).apply {
            setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    activity.finish()
                }
            })

            closeBtn = this
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // rootView is lateinit, so this relies on onCreateView having run before the view is
        // attached; otherwise the access throws.
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    override fun onCreateView() {
        rootView = (View.inflate(activity, R.layout.news_v2_fullscreen_view, this)) as ViewGroup

        webView = rootView.findViewById<HiveWebView>(R.id.webView)

        initBackButton()
        initCloseButton()

        if (activity is NewsV2Activity) {
            // Matching ignores case, so "landscape" gives LANDSCAPE and "both" gives ALL. An empty
            // or unrecognised string falls back to the configured Configuration.hiveOrientation.
            val hiveOrientation = when (orientation.uppercase()) {
                "PORTRAIT" -> HiveOrientation.PORTRAIT
                "LANDSCAPE" -> HiveOrientation.LANDSCAPE
                "BOTH" -> HiveOrientation.ALL
                else -> Configuration.hiveOrientation
            }

            activity.lockOrientation(Util.getSystemScreenOrientation(activity, hiveOrientation))
        }
    }
}
