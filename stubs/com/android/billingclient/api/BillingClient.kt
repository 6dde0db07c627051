// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which needs the
// Play Store app and cannot run here. It connects at once, answers product details for the ids asked,
// answers every purchase unpaid (PENDING) and keeps what it sold, so query, acknowledge and consume work
// on that. Only a test's own call to markPurchasePaid makes a held purchase paid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTING = 1
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Ignored here, so build() succeeds without it; the library's build() throws when pending
         * purchases were not enabled.
         */
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    var connectionState = ConnectionState.DISCONNECTED
        private set
    val isReady get() = connectionState == ConnectionState.CONNECTED

    /**
     * Here the listener is called before startConnection returns, and onBillingServiceDisconnected
     * is never called. The library binds to the Play Store service and reports the result later on
     * the main thread.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        synchronized(clients) { clients.add(this) }
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        connectionState = ConnectionState.CLOSED
        synchronized(clients) { clients.remove(this) }
    }

    /**
     * Any feature name counts as supported once connected; the library answers
     * FEATURE_NOT_SUPPORTED for features the device lacks.
     */
    fun isFeatureSupported(feature: String) = result(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!isReady) return listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), QueryProductDetailsResult(mutableListOf()))
        val details = params.productList.map { ProductDetails(it.productId, it.productType) }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult(details.toMutableList()))
    }

    /** The answer comes later through the PurchasesUpdatedListener: a PENDING purchase, or ITEM_ALREADY_OWNED. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val details = params.productDetailsParamsList.firstOrNull()?.productDetails
            ?: return result(BillingResponseCode.DEVELOPER_ERROR, "No product details")
        Handler(Looper.getMainLooper()).post {
            val purchase = synchronized(held) {
                if (held.values.any { it.products[0] == details.productId }) return@synchronized null
                Purchase(details.productType, activity.packageName, details.productId, UUID.randomUUID().toString(),
                    params.obfuscatedAccountId).also { held[it.purchaseToken] = it }
            }
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned"), null)
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return result(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), mutableListOf())
        val list = synchronized(held) { held.values.filter { it.type == params.productType } }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list.toMutableList())
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(settle(params.purchaseToken) { it.isAcknowledged = true })
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        listener.onConsumeResponse(settle(params.purchaseToken) { held.remove(it.purchaseToken) }, params.purchaseToken)
    }

    /**
     * The params are ignored here and no message is ever shown; the library may show one and
     * answer SUBSCRIPTION_STATUS_UPDATED.
     */
    fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener): BillingResult {
        listener.onInAppMessageResponse(InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED))
        return result(BillingResponseCode.OK)
    }

    /** Acknowledge and consume act only on a held purchase that is paid. */
    private fun settle(purchaseToken: String, action: (Purchase) -> Unit): BillingResult = synchronized(held) {
        val purchase = held[purchaseToken]
        when {
            !isReady -> result(BillingResponseCode.SERVICE_DISCONNECTED)
            purchase == null -> result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned")
            purchase.purchaseState != Purchase.PurchaseState.PURCHASED -> result(BillingResponseCode.DEVELOPER_ERROR, "Purchase is not paid")
            else -> result(BillingResponseCode.OK).also { action(purchase) }
        }
    }

    companion object {
        private val held = LinkedHashMap<String, Purchase>()
        private val clients = mutableListOf<BillingClient>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        private fun result(code: Int, message: String = "") = BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

        /**
         * For tests only: makes the held unpaid purchases of productId paid and tells the connected clients,
         * as the store does when a pending payment completes. Returns false when none is held.
         */
        @JvmStatic
        fun markPurchasePaid(productId: String): Boolean {
            val paid = synchronized(held) {
                held.values.filter { it.products[0] == productId && it.purchaseState == Purchase.PurchaseState.PENDING }
                    .onEach { it.purchaseState = Purchase.PurchaseState.PURCHASED }
            }
            if (paid.isEmpty()) return false
            val targets = synchronized(clients) { clients.toList() }
            Handler(Looper.getMainLooper()).post {
                targets.forEach { it.listener.onPurchasesUpdated(result(BillingResponseCode.OK), paid.toMutableList()) }
            }
            return true
        }
    }
}
