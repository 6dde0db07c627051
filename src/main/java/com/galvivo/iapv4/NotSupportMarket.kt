/*
 * Every market operation on this object fails at once. Each override logs a warning and calls its
 * listener synchronously with a ResultAPI that carries -2 and IAPV4NotSupportedMarket. Where a
 * listener expects data, it receives null or 0. No state is kept and no market is contacted, so
 * calls may come in any order and any number of times.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal object NotSupportMarket : BaseMarketAPI() {

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // The balance is reported as 0 alongside the error, so a caller that reads the number
        // without checking the result sees an empty balance.
        listener.onIAPV4Balance(error, 0)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // A null product list and a 0 balance go with the error.
        listener.onIAPV4ProductInfo(error, null, 0)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // There is no market list to offer, so null is passed.
        listener.onIAPV4MarketInfo(error, null)
    }

    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // The receipt is null because no purchase was started.
        listener.onIAPV4Purchase(error, null)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // The restore list is null rather than empty.
        listener.onIAPV4Restore(error, null)
    }

    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // showCharge answers through the balance listener in the same way as getBalanceInfo, with
        // a 0 balance.
        listener.onIAPV4Balance(error, 0)
    }

    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        listener.onIAPV4MarketInfo(error, null)
    }

    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4.IAPV4TransactionFinishListener
    ) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")
        val error = ResultAPI(
            -2,
            ResultAPI.Code.IAPV4NotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        )
        // The requested marketPid is echoed back so the caller can tie the error to the pid it
        // asked to finish.
        listener.onIAPV4TransactionFinish(error, marketPid)
    }

    override fun transactionMultiFinish(
        marketPidList: ArrayList<String>,
        listener: IAPV4.IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionMultiFinish")
        val errorList = ArrayList<ResultAPI>()
        // One error is produced per pid, so three pids give three errors in the same order. An
        // empty pid list still yields a single error, so errorList then has one entry while
        // marketPidList has none.
        if (marketPidList.isNotEmpty()) {
            val size = marketPidList.size
            for (i in 0 until size) {
                val error = ResultAPI(
                    -2,
                    ResultAPI.Code.IAPV4NotSupportedMarket,
                    "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                )
                errorList.add(error)
            }
        } else {
            val error = ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            )
            errorList.add(error)
        }
        // The same list object the caller passed in is returned as the pid list.
        listener.onIAPV4TransactionMultiFinish(errorList, marketPidList)
    }
}
