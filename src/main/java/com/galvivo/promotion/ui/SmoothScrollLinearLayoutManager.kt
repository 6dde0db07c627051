/*
 * Makes RecyclerView smooth scrolls move at a fixed pace and stop once the target item is fully
 * visible. smoothScrollToPosition builds a scroller with SNAP_TO_ANY on both axes, which scrolls
 * only as far as needed without aligning to the start or end. It then posts startSmoothScroll to
 * the main looper instead of starting the scroll within the call.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothScrollLinearLayoutManager(
    private val mContext: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(mContext, orientation, reverseLayout) {

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        val scroller = AnySnappedSmoothScroller(mContext)
        scroller.targetPosition = position
        // Posting puts the start in a later main-thread message, so the scroll does not begin
        // during the current call, even when that call runs during layout.
        Handler(Looper.getMainLooper()).post({ startSmoothScroll(scroller) })
    }

    private inner class AnySnappedSmoothScroller(context: Context?) : LinearSmoothScroller(context) {

        val MILLISECONDS_PER_INCH: Float = 110f

        override fun getHorizontalSnapPreference(): Int = SNAP_TO_ANY

        override fun getVerticalSnapPreference(): Int = SNAP_TO_ANY

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // Direction comes from the enclosing LinearLayoutManager, which takes orientation and
            // reverseLayout into account.
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // Gives a fixed 110 ms per inch. At 440 dpi that is 0.25 ms per pixel, so a 1000-pixel
            // scroll takes about 250 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }
    }
}
