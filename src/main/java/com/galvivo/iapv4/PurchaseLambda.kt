/*
 * Runs one in-app purchase in three steps: a pre-purchase request to the server, then the selected
 * market's purchase flow, then a purchase-start revenue event for analytics. The market is reached
 * only when the pre-purchase response succeeds. On failure the server's result code and message go
 * to the caller's listener through IapV4Impl.onPurchaseFinish.
 */
package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject
import java.text.NumberFormat

internal class PurchaseLambda(private val jsonPrePurchaseData: JSONObject, private val marketPid: String,
                              private val iapPayload: String, private val quantity: Int,
                              private val listener: IAPV4.IAPV4PurchaseListener,
                              private val gameProduct: IAPV4.IAPV4Product) {
    /**
     * Suspends during the pre-purchase request, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        val purchase = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)
        if (purchase.response.isSuccess) {
            // A null or non-BaseMarketAPI entry for the selected market makes this cast throw.
            val api = IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI
            api.purchase(this@PurchaseLambda.marketPid, this@PurchaseLambda.iapPayload,
                    this@PurchaseLambda.quantity, if (this@PurchaseLambda.listener is IapV4Impl.InnerPurchaseListener) {
                this@PurchaseLambda.listener
            } else {
                IapV4Impl.InnerPurchaseListener(this@PurchaseLambda.listener).also { it.marketPid = this@PurchaseLambda.marketPid }
            })
            // Runs after the market purchase has been started, and an exception while building or
            // sending the event is only logged at debug level.
            runCatching {
                Analytics.AnalyticsRevenue().also { revenue: Analytics.AnalyticsRevenue ->
                    revenue.productType = gameProduct.productType
                    revenue.currency = gameProduct.currency
                    revenue.title = gameProduct.title
                    revenue.pid = gameProduct.marketPid
                    // Uses the default-locale NumberFormat, so a price of 1234.5 becomes "1,234.5"
                    // in an English locale.
                    revenue.price = NumberFormat.getInstance().format(gameProduct.price)
                    revenue.itemCount = quantity
                }.let { revenue: Analytics.AnalyticsRevenue ->
                    AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, revenue)
                }
            }.exceptionOrNull()?.let { LoggerImpl.d("[HiveIAP] Purchase sendStandardRevenueEvent exception : $it") }
        } else {
            // The message carries the server's result code and text, and is both logged and
            // returned in the result.
            val message = "[HiveIAP] Purchase pre-purchase response failed(" + purchase.response.iapV4Result + "): " + purchase.response.iapV4ResultMsg
            LoggerImpl.w(message)
            IapV4Impl.onPurchaseFinish(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message), null, listener)
        }
    }

}
