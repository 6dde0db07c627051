/*
 * On the first global layout the listener unregisters itself. It then copies the bottom bar's
 * measured height into the bottom padding of the content and, outside portrait, of the tab list,
 * keeping the other padding sides.
 */
package com.galvivo.promotion.ui.news

import android.view.View
import android.view.ViewTreeObserver
import com.galvivo.ui.Util

/**
 * Once the news screen is laid out, keeps its content clear of the bottom bar (the "don't show
 * today" bar), as NewsV2FrameView does for its own frame. Runs once. A forced display hides the
 * bar but keeps its space, so nothing is padded then. In landscape the tab list runs down the
 * side and is padded too.
 */
class ForceLayoutListener(
    private val viewTreeObserver: ViewTreeObserver,
    private val activity: NewsV2Activity,
    private val contentLayout: View,
    private val bottomLayout: View,
    private val tabLayout: View
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The stored observer may have died since registration, and calling remove on a dead
        // observer throws IllegalStateException.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
        if (!activity.data.isForced) {
            // Read after layout, the measured height is the bar's real height, including its own
            // padding.
            val height = bottomLayout.measuredHeight
            contentLayout.setPadding(contentLayout.paddingLeft, contentLayout.paddingTop, contentLayout.paddingRight, height)
            if (!Util.isPortrait(activity)) {
                tabLayout.setPadding(tabLayout.paddingLeft, tabLayout.paddingTop, tabLayout.paddingRight, height)
            }
        }
    }
}
