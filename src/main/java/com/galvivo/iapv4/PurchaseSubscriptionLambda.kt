/*
 * Runs one subscription purchase: a pre-purchase request to the server, then the selected market's
 * subscription flow with the full purchase parameters, then a purchase-start revenue event for
 * analytics. A failed pre-purchase response skips the market. The failure is logged and sent to
 * the listener through IapV4Impl.onPurchaseFinish.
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

internal class PurchaseSubscriptionLambda(private val jsonPrePurchaseData: JSONObject, private val param: IAPV4.IAPV4PurchaseParam,
                                          private val listener: IAPV4.IAPV4PurchaseListener, private val marketPid: String,
                                          private val gameProduct: IAPV4.IAPV4Product) {
    /**
     * Suspends during the pre-purchase request, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        val purchase = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)
        if (purchase.response.isSuccess) {
            val api = IapV4Impl.markets[IapV4Impl.selectedMarket] as BaseMarketAPI
            // Only an existing InnerPurchaseListener is passed unchanged; any other listener is
            // wrapped with the market pid so the market can report the product.
            api.purchaseSubscription(param, if (this@PurchaseSubscriptionLambda.listener is IapV4Impl.InnerPurchaseListener) {
                this@PurchaseSubscriptionLambda.listener
            } else {
                IapV4Impl.InnerPurchaseListener(this@PurchaseSubscriptionLambda.listener).also { it.marketPid = this@PurchaseSubscriptionLambda.marketPid }
            })
            // An analytics exception is logged along with the product price and does not affect
            // the purchase already started.
            runCatching {
                Analytics.AnalyticsRevenue().also { revenue: Analytics.AnalyticsRevenue ->
                    revenue.productType = gameProduct.productType
                    revenue.currency = gameProduct.currency
                    revenue.title = gameProduct.title
                    revenue.pid = gameProduct.marketPid
                    // Formatted with the default locale; unlike a regular purchase, no item count
                    // is set.
                    revenue.price = NumberFormat.getInstance().format(gameProduct.price)
                }.let { revenue: Analytics.AnalyticsRevenue ->
                    AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, revenue)
                }
            }.exceptionOrNull()?.let { LoggerImpl.d("[HiveIAP] PurchaseSubscription sendStandardRevenueEvent exception : $it, gameProduct price : ${gameProduct.price}") }
        } else {
            // The text includes the server's result code and message, so it can be traced to the
            // failed pre-purchase call.
            val message = "[HiveIAP] PurchaseSubscription pre-purchase response failed(" + purchase.response.iapV4Result + "): " + purchase.response.iapV4ResultMsg
            LoggerImpl.w(message)
            IapV4Impl.onPurchaseFinish(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message), null, listener)
        }
    }

}
