/*
 * onInquiry passes the inquiry page's url, and onRepayment passes the single item the player
 * chose.
 */
package com.galvivo.iapv4.repayment.ui.model

/**
 * What the repayment screen reports to Repayment.
 */
internal interface RepaymentListener {
    fun onInquiry(url: String)
    fun onRepayment(item: RepaymentItem)
    fun onStartGame()
    fun onDestroy()
    fun onRefresh()
}
