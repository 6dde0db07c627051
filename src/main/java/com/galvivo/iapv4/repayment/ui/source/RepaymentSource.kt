/*
 * Holds one snapshot of the repayment screen's state, and every member that reads or writes items
 * takes this instance's lock. Items are matched by refundIndex throughout. The item objects are
 * shared with whoever built or merged the source, so a state change here reaches them too.
 */
package com.galvivo.iapv4.repayment.ui.source

import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState

/**
 * The repayment screen's data: the refunded items, the markets connected here (selectedMarketIds),
 * the guide texts, the inquiry site and the code to quote to customer support (the player's vid).
 * Written from background work and read by the screen, hence the locking.
 */
internal class RepaymentSource(
    selectedMarketIds: Set<Int> = emptySet(),
    inquiryUrl: String = "",
    csCode: String = "",
    items: List<RepaymentItem> = emptyList(),
    guideTitle: String = "",
    guideContent: String = ""
) {
    var selectedMarketIds: Set<Int> = selectedMarketIds.toSet()
        private set
    var inquiryUrl = inquiryUrl
        private set
    var csCode = csCode
        private set
    var guideTitle = guideTitle
        private set
    var guideContent = guideContent
        private set
    private var items: List<RepaymentItem> = items.toList()

    /**
     * The items of the connected markets, then one row for each other market; the screen shows
     * that row as the market's count of open items.
     */
    val sortedList: List<RepaymentItem>
        /**
         * Example: items of markets 1, 1, 2, 3, 3 with {1} selected give both market-1 items, then
         * the first item of market 2 and the first of market 3, in list order.
         */
        @Synchronized get() = items.filter { it.marketId in selectedMarketIds } +
                items.filter { it.marketId !in selectedMarketIds }.distinctBy { it.marketId }

    val fullCount: Int
        @Synchronized get() = items.size

    val completeCount: Int
        @Synchronized get() = items.count { it.state == RepaymentState.Complete }

    val isFullComplete: Boolean
        get() = completeCount == fullCount

    /**
     * Require and Impossible items both count; only Complete is left out.
     */
    @Synchronized
    fun getRemainCount(marketId: Int): Int = items.count { it.marketId == marketId && it.state != RepaymentState.Complete }

    @Synchronized
    fun setTo(source: RepaymentSource) {
        selectedMarketIds = source.selectedMarketIds
        inquiryUrl = source.inquiryUrl
        csCode = source.csCode
        guideTitle = source.guideTitle
        guideContent = source.guideContent
        // The list itself is shared with source, not copied.
        items = source.items
    }

    /**
     * Takes a refreshed source. Items repaid here stay complete, also when the refreshed refund list
     * no longer holds them.
     */
    @Synchronized
    fun mergeTo(source: RepaymentSource) {
        // Example: items complete here are {5}. A refresh of {5, 6} gives 5 as Complete and 6 as
        // sent; a refresh of {6} gives 6, then 5 appended from kept.
        val completed = items.filter { it.state == RepaymentState.Complete }
        val refreshed = source.items.map { item ->
            if (completed.any { it.refundIndex == item.refundIndex }) item.copy(state = RepaymentState.Complete) else item
        }
        val kept = completed.filter { done -> refreshed.none { it.refundIndex == done.refundIndex } }
        // setTo must run before items is assigned, or its own assignment would replace the merged
        // list.
        setTo(source)
        items = refreshed + kept
    }

    /**
     * Returns the current object with that refundIndex, so a caller can refresh a stale copy; null
     * for a null or unknown item.
     */
    @Synchronized
    fun getItem(item: RepaymentItem?): RepaymentItem? = item?.let { items.firstOrNull { it.refundIndex == item.refundIndex } }

    @Synchronized
    fun getRequireItem(marketPid: String): RepaymentItem? =
        items.firstOrNull { it.marketPid == marketPid && it.state == RepaymentState.Require }

    @Synchronized
    fun changeItemState(item: RepaymentItem, state: RepaymentState) {
        // Every item sharing the refundIndex changes; an unknown item changes nothing.
        items.filter { it.refundIndex == item.refundIndex }.forEach { it.state = state }
    }
}
