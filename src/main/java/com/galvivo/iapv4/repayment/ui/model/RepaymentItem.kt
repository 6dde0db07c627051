package com.galvivo.iapv4.repayment.ui.model

/**
 * One refunded purchase to repay: the refund entry from the server, with the product's title and
 * price from the market where it can still be bought.
 */
data class RepaymentItem(
    val refundIndex: Int,
    val marketId: Int,
    val marketName: String,
    val marketPid: String,
    val title: String,
    val displayPrice: String,
    val refundTime: String,
    val quantity: Int,
    var state: RepaymentState
)
