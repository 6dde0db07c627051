/*
 * Only items with a known adapter position before the last get offsets, and this code gives no
 * offset to any other item.
 */
package com.galvivo.promotion.ui.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a gap after each item but the last: [horizontalSpace] px to its right and
 * [verticalSpace] px below it.
 */
class RecyclerViewDecoration(private val horizontalSpace: Int, private val verticalSpace: Int = 0) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // With 3 items, count - 1 is 2, so positions 0 and 1 get gaps. Without an adapter, count
        // is 0 and nothing matches.
        if (position != RecyclerView.NO_POSITION && position < count - 1) {
            outRect.right = horizontalSpace
            outRect.bottom = verticalSpace
        }
    }
}
