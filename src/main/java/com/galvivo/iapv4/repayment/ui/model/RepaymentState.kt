/*
 * RepaymentSource counts Complete items toward its totals and picks Require items by market
 * product id.
 */
package com.galvivo.iapv4.repayment.ui.model

/**
 * Require: payable again in its market. Complete: repaid and verified. Impossible: cannot be repaid
 * here (no such product in the market, or the server refused the receipt).
 */
enum class RepaymentState {
    Require,
    Complete,
    Impossible
}
