/*
 * Shows the repayment items of a RepaymentSource in a RecyclerView, one row per entry of its
 * sortedList. A row whose market id is among the source's selected market ids shows its title,
 * refund time and a button styled by the item's state. Rows of other markets hide those texts and
 * show a disabled button with the market name and the source's remaining count for it. Each view
 * holder remembers the item last bound to it, and the button's touch effect passes that item to
 * the listener's onRepayment.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.iapv4.repayment.R as RepaymentR

internal class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    val listener: RepaymentListener?
) : RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {

    /**
     * The row count follows sortedList, so each adapter position indexes straight into that list
     * during binding.
     */
    override fun getItemCount(): Int = dataSource.sortedList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(RepaymentR.layout.hive_repayment_rectangle_2_item, parent, false)
        return RepaymentItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RepaymentItemViewHolder, position: Int) {
        // Expansion is decided per market id, so all items of a selected market show full details
        // while items of other markets collapse to a summary button.
        if (dataSource.selectedMarketIds.contains(dataSource.sortedList[position].marketId)) {
            val title = dataSource.sortedList[position].title
            val refundTime = dataSource.sortedList[position].refundTime
            // Visibility is set back to VISIBLE because a recycled holder may still be hidden from
            // an earlier collapsed bind.
            holder.title.apply {
                visibility = View.VISIBLE
                this.text = title
            }
            holder.refundTime.apply {
                visibility = View.VISIBLE
                this.text = refundTime
            }
            when (dataSource.sortedList[position].state) {
                // Only Require leaves the button enabled. Its text is the display price, a line
                // break, then the repayment label; for example, "$4.99" becomes "$4.99" on one
                // line and the label on the next.
                RepaymentState.Require -> {
                    holder.button.isEnabled = true
                    val background = TypedValue()
                    // Theme attributes are resolved to resource ids on every bind, so colors and
                    // backgrounds come from the activity's current theme.
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, background, true)
                    holder.button.background = ContextCompat.getDrawable(activity, background.resourceId)
                    val textColor = TypedValue()
                    activity.theme.resolveAttribute(R.attr.commonWhite, textColor, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, textColor.resourceId))
                    val text = dataSource.sortedList[position].displayPrice + "\n" + activity.getString(RepaymentR.string.hive_repayment_repayment)
                    holder.button.text = text
                }

                // Complete and Impossible share the disabled background and differ only in text
                // color and label.
                RepaymentState.Complete -> {
                    holder.button.isEnabled = false
                    val background = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, background, true)
                    holder.button.background = ContextCompat.getDrawable(activity, background.resourceId)
                    val textColor = TypedValue()
                    activity.theme.resolveAttribute(R.attr.fontPopupSub, textColor, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, textColor.resourceId))
                    val text = activity.getString(RepaymentR.string.hive_repayment_repayment_complete)
                    holder.button.text = text
                }

                RepaymentState.Impossible -> {
                    holder.button.isEnabled = false
                    val background = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, background, true)
                    holder.button.background = ContextCompat.getDrawable(activity, background.resourceId)
                    val textColor = TypedValue()
                    // This text color comes from a repayment-module attribute, not from the shared
                    // UI attributes used by the other states.
                    activity.theme.resolveAttribute(RepaymentR.attr.com_galvivo_repayment_item_non_payable_product_font, textColor, true)
                    holder.button.setTextColor(ContextCompat.getColor(activity, textColor.resourceId))
                    val text = activity.getString(RepaymentR.string.hive_repayment_non_payable_product)
                    holder.button.text = text
                }
            }
        } else {
            // Each style property is reset here as well, since the holder may have been bound to
            // an expanded row before.
            holder.title.visibility = View.GONE
            holder.refundTime.visibility = View.GONE
            holder.button.isEnabled = false
            val background = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, background, true)
            holder.button.background = ContextCompat.getDrawable(activity, background.resourceId)
            val textColor = TypedValue()
            activity.theme.resolveAttribute(R.attr.fontPopupMain, textColor, true)
            holder.button.setTextColor(ContextCompat.getColor(activity, textColor.resourceId))
            // The summary reads as market name, then the remaining count and the cases label in
            // parentheses. For example, market "Store" with 3 remaining gives "Store (3 " plus the
            // label plus ")".
            val text = dataSource.sortedList[position].marketName + " (" +
                    dataSource.getRemainCount(dataSource.sortedList[position].marketId) + " " +
                    activity.getString(RepaymentR.string.hive_repayment_cases) + ")"
            holder.button.text = text
        }
        // The item is stored on every bind, expanded or collapsed, so the button handler reads the
        // item for the current position rather than one left over from before recycling.
        holder.item = dataSource.sortedList[position]
    }

    /**
     * Declared inner so the touch handler can reach the adapter's listener.
     */
    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById<View>(RepaymentR.id.hive_repayment_rectangle_2_item_title) as TextView
        val refundTime: TextView = itemView.findViewById<View>(RepaymentR.id.hive_repayment_rectangle_2_item_refund_time) as TextView
        val button: TextView = (itemView.findViewById<View>(RepaymentR.id.hive_repayment_rectangle_2_item_button) as TextView).apply {
            // The handler is registered once, when the holder is created. It reads item at touch
            // time and does nothing while item or listener is null.
            setTouchEffect {
                item?.also {
                    listener?.onRepayment(it)
                }
            }
        }
        /**
         * Stays null until the holder is first bound.
         */
        var item: RepaymentItem? = null
    }
}
