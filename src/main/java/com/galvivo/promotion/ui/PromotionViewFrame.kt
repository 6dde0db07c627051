/*
 * Shows the promotion page inside a framed layout that has its own close button and a
 * rounded-corner container. onCreateView inflates that layout into this view, wires the close
 * button to the listener, sizes the corners by orientation and then calls showWebView. The webView
 * id that onCreateWebView looks up exists only once the layout is inflated into this view.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.view.View

import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

class PromotionViewFrame : PromotionView {

    constructor(
        activity: Activity,
        url: String
    ) :
        super(activity, url)


    override fun onCreateWebView(): HiveWebView {
        return findViewById<View>(Resource.getViewId(mActivity, "webView")) as HiveWebView
    }

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_frame"), this) as PromotionView
        val closeBtn: HiveAnimationButton = mRoot.findViewById(R.id.frame_close_btn)
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickedListener?.onClose()
            }
        })

        val roundedCornerView: RoundedCornerView = mRoot.findViewById(R.id.rounded_corner)
        // Portrait and landscape pass different first and second arguments to setScaledCornerSize,
        // while the third stays the same.
        if (Util.isPortrait(mActivity)) {
            roundedCornerView.setScaledCornerSize(
                1,
                439f,
                8.5f
            )
        } else {
            roundedCornerView.setScaledCornerSize(
                0,
                456f,
                8.5f
            )
        }
        showWebView(url)
    }

}
