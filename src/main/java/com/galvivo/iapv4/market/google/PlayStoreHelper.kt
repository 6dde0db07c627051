package com.galvivo.iapv4.market.google

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.b_2
import com.android.billingclient.api.f_2
import com.android.billingclient.api.g_2
import com.android.billingclient.api.h_2
import com.android.billingclient.api.k_2
import com.android.billingclient.api.p
import com.android.billingclient.api.r_2
import com.galvivo.logger.LoggerImpl

import kotlin.coroutines.i_2
import kotlin.coroutines.resume
import kotlin.h0_2
import kotlin.u_2

import kotlinx.coroutines.b2
import kotlinx.coroutines.i0_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.r0_2
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.t1_2
import kotlinx.coroutines.withContext

import t9.Function2
import t9.a_2
import t9.l_2

/**
 * Wraps one billing client per Activity. iapUpdatedListener fires for purchase updates that don't
 * complete a pending purchaseFlow, and when an in-app message reports a subscription status
 * change.
 */
class PlayStoreHelper(private val activity: Activity, private val iapUpdatedListener: a_2<h0_2>) {

    // background billing work runs here
    private val ioDispatcher: i_2 = r0_2.b() + b2()

    // billing calls that need the main thread run here
    private val mainDispatcher: t1_2 = r0_2.c()

    /**
     * Holds what the purchase update listener needs to match an incoming purchase to the pending
     * flow and report back to its caller.
     */
    class PurchaseFlowListener(
            val productDetail: ProductDetails, val obfuscatedAccountId: String?, val outerListener: Function2<g_2, com.android.billingclient.api.Purchase?, h0_2>)

    private var billingClient: BillingClient? = null
    private var purchaseListener: PurchaseFlowListener? = null
    /**
     * True only after an OK setup. Setup failure, disconnect or exception resets it.
     */
    private var isConnected: Boolean = false
    private var isPause: Boolean = false

    /**
     * A cached client in the CLOSED or DISCONNECTED state is dropped and rebuilt, so callers never
     * get a closed instance back. Any other state, including still connecting, returns the cached
     * client.
     */
    internal fun getBillingClient(): BillingClient {
        val stateCode: Int? = billingClient?.d()
        if (stateCode == BillingClient.ConnectionState.CLOSED || stateCode == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient = null
        }

        if (billingClient != null) {
            return billingClient!!
        }

        // Only builds the client. No connection is started here, so callers must run
        // awaitStartConnection when isConnected is false.
        billingClient = BillingClient.h(activity)
                .enablePendingPurchases(k_2.c().b().a())
                .enableAutoServiceReconnection()
                .setListener { billingResult, list ->
                    i0_2.a(ioDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.c()} (${billingResult.a()})")
                        val updatedResponseCode = billingResult.c()
                        // Read purchaseListener once, so this whole dispatch works against one
                        // pending flow even if the field is reassigned meanwhile.
                        val listener = purchaseListener

                        if (listener != null) {
                            // The pending flow is completed and cleared on the main dispatcher,
                            // the same one purchaseFlow uses to set purchaseListener.
                            withContext(mainDispatcher) {
                                if (updatedResponseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                    for (purchase in list) {
                                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                        if (listener.productDetail.e() == purchase.f().first()
                                                && listener.obfuscatedAccountId == purchase.a()?.a()) {
                                            listener.outerListener.invoke(billingResult, list.first())
                                            purchaseListener = null
                                            // Stops at the first match, so iapUpdatedListener is
                                            // not called for this batch.
                                            return@withContext
                                        }
                                    }
                                    // No purchase matched. The pending flow stays open and the
                                    // batch goes to iapUpdatedListener instead.
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $list \nbut now Purchasing!")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                                    iapUpdatedListener.invoke()
                                } else {
                                    // Any non-OK result, or an OK result with a null list, ends
                                    // the pending flow with a null purchase.
                                    listener.outerListener.invoke(billingResult, null)
                                    purchaseListener = null
                                }
                            }
                        } else {
                            if (updatedResponseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                for (purchase in list) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }
                            // With no pending flow, iapUpdatedListener fires even for a non-OK
                            // result or a null list.
                            withContext(mainDispatcher) {
                                iapUpdatedListener.invoke()
                            }
                        }
                    }
                }
                .build()
        return billingClient!!
    }

    suspend fun awaitQueryConsumableProductDetails(productIds: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIds, BillingClient.ProductType.INAPP)
    }

    suspend fun awaitQuerySubsProductDetails(productIds: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIds, BillingClient.ProductType.SUBS)
    }

    /**
     * Returns null when reconnecting fails, the response is not OK, or issuing the query throws.
     */
    private suspend fun queryProductDetailsAsync(productIds: ArrayList<String>, productType: String): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")

        if (!getBillingClient().f() || !isConnected) {
            val startResult = awaitStartConnection()
            if (!startResult) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }

        return suspendCancellableCoroutine { cont ->
            val queryItemList = ArrayList<p.b_2>()
            // Every id is queried with the same productType. An empty productIds gives a query
            // with no items.
            productIds.forEach { productId ->
                val queryItem = p.b_2.a()
                        .b(productId)
                        .c(productType)
                        .a()
                queryItemList.add(queryItem)
            }
            val queryParam = p
                    .a()
                    .b(queryItemList)
                    .a()
            try {
                getBillingClient().i(queryParam) { billingResult, productDetailResult ->
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.c()} (${billingResult.a()})")

                    val productList = productDetailResult.a()
                    if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                        // The isActive checks keep a cancelled or already resumed continuation
                        // from being resumed again, which would throw.
                        if (cont.isActive) {
                            cont.resume(productList)
                        }
                    } else {
                        if (cont.isActive) {
                            cont.resume(null)
                        }
                    }
                }
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $e")
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * Resumes true only on an OK setup. A failed setup, a disconnect or a thrown exception resumes
     * false and closes and drops the client, so the next getBillingClient builds a fresh one.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
            i0_2.a(mainDispatcher).launch {
                try {
                    getBillingClient().l(object : f_2 {
                        override fun onBillingSetupFinished(billingResult: g_2) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.c()} (${billingResult.a()})")

                            if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper " +
                                        "isSupported?\n" +
                                        "    PRODUCT_DETAILS : ${getBillingClient().e("fff").c() == BillingClient.BillingResponseCode.OK}\n" +
                                        "    SUBSCRIPTIONS : ${getBillingClient().e("subscriptions").c() == BillingClient.BillingResponseCode.OK}\n" +
                                        "    SUBSCRIPTIONS_UPDATE : ${getBillingClient().e("subscriptionsUpdate").c() == BillingClient.BillingResponseCode.OK}\n" +
                                        "    PRICE_CHANGE_CONFIRMATION : ${getBillingClient().e("priceChangeConfirmation").c() == BillingClient.BillingResponseCode.OK}\n" +
                                        "    IN_APP_MESSAGING : ${getBillingClient().e("bbb").c() == BillingClient.BillingResponseCode.OK}\n"
                                )
                                // Set before resuming, so the caller sees isConnected as true when
                                // it continues.
                                isConnected = true
                                if (cont.isActive) {
                                    cont.resume(true)
                                }
                            } else {
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                                isConnected = false
                                billingClient?.c()
                                billingClient = null
                                if (cont.isActive) {
                                    cont.resume(false)
                                }
                            }
                        }

                        // This can arrive long after setup has resumed the caller. The
                        // continuation is then inactive and only the state reset takes effect,
                        // which makes the next call reconnect.
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                            isConnected = false
                            billingClient?.c()
                            billingClient = null
                            if (cont.isActive) {
                                cont.resume(false)
                            }
                        }
                    })
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                    isConnected = false
                    billingClient?.c()
                    billingClient = null
                    if (cont.isActive) {
                        cont.resume(false)
                    }
                }
            }
        }
    }

    /**
     * The result always arrives through listener, never as a return value. It comes right away on
     * failure, or later from the purchase update listener or the onResume timeout.
     */
    fun purchaseFlow(activity: Activity, productDetails: ProductDetails, offerToken: String?, oldPurchase: Purchase?, obfuscatedAccountId: String?, listener: Function2<g_2, com.android.billingclient.api.Purchase?, h0_2>) {
        LoggerImpl.iL("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    offerToken: $offerToken\n    oldPurchase: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] PlayStoreHelper purchaseFlow")
        i0_2.a(ioDispatcher).launch {
            if (!getBillingClient().f() || !isConnected) {
                val startResult = awaitStartConnection()
                if (!startResult) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val billingResult =
                            g_2
                                    .d()
                                    .d(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                                    .b("PlayStoreHelper purchaseFlow reconnect failed")
                                    .a()
                    // A failed reconnect is reported as SERVICE_UNAVAILABLE with a null purchase,
                    // and the flow is never launched.
                    listener.invoke(billingResult, null)
                    return@launch
                }
            }

            val builder = BillingFlowParams.a()

            val paramProductDetailsParams = BillingFlowParams.b_2.a()
                    .c(productDetails)

            var tokenId = offerToken

            if (productDetails.f().equals(BillingClient.ProductType.SUBS)) {
                // For subscriptions with no usable offerToken, the first entry of
                // productDetails.g() supplies it. An empty string is used when that lookup is
                // null.
                if (tokenId.isNullOrBlank()) {
                    tokenId = productDetails.g()?.get(0)?.a() ?: ""
                }
                paramProductDetailsParams.b(tokenId)
                builder.b(true)
            }

            // A flow always carries exactly one product.
            builder.d(listOf(paramProductDetailsParams.a()))

            // Update params are added only when oldPurchase is given.
            if (oldPurchase != null) {
                val updateParam = BillingFlowParams.SubscriptionUpdateParams.a()
                        .b(oldPurchase.i())
                        .d(1)
                        .a()
                builder.e(updateParam)
            }

            if (obfuscatedAccountId != null) {
                builder.c(obfuscatedAccountId)
            }

            val params = builder.a()

            // The flow is launched with the activity passed in, not the one given to the
            // constructor.
            withContext(mainDispatcher) {
                try {
                    val billingResult = getBillingClient().g(activity, params)
                    LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${billingResult.c()} (${billingResult.a()})")

                    if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                        // The flow becomes pending only when the launch returns OK. This replaces
                        // any flow that is already pending.
                        purchaseListener = PurchaseFlowListener(productDetails, obfuscatedAccountId, listener)
                    } else {
                        listener.invoke(billingResult, null)
                    }
                } catch (e: Throwable) {
                    // Exceptions from the launch are reported as BILLING_UNAVAILABLE.
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")
                    val billingResult =
                            g_2
                                    .d()
                                    .d(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                                    .b("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                                    .a()
                    listener.invoke(billingResult, null)
                }
            }
        }
    }

    /**
     * Returns the first purchase whose first f() entry equals productId. Returns null when
     * reconnecting fails, nothing matches, or the query throws.
     */
    private suspend fun awaitFindPurchase(productId: String, productType: String): com.android.billingclient.api.Purchase? {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
            i0_2.a(ioDispatcher).launch {
                if (!getBillingClient().f() || !isConnected) {
                    val startResult = awaitStartConnection()
                    if (!startResult) {
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                        if (cont.isActive) {
                            cont.resume(null)
                        }
                        return@launch
                    }
                }

                try {
                    queryPurchasesAsync(productType).h()?.find {
                        it?.f()?.get(0).equals(productId)
                    }?.let { purchase ->
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchasesAsync: $productId")
                        if (cont.isActive) {
                            cont.resume(purchase)
                        }
                        return@launch
                    }
                    // no matching purchase
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchasesAsync exception: $e")
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                    return@launch
                }
            }
        }
    }

    /**
     * Looks only among SUBS purchases. When none matches, it returns ITEM_NOT_OWNED paired with a
     * null purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): u_2<g_2, Purchase?>? {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")

            i0_2.a(ioDispatcher).launch {
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.SUBS)

                if (purchase != null) {
                    val params =
                            b_2
                                    .b()
                                    .b(purchase.i())
                                    .a()
                    getBillingClient().a(params) { billingResult ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.c()} (${billingResult.a()})")

                        if (cont.isActive) {
                            cont.resume(u_2(billingResult, purchase))
                        }
                    }
                } else {
                    val billingResult =
                            g_2
                                    .d()
                                    .d(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .b("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                                    .a()

                    if (cont.isActive) {
                        cont.resume(u_2(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * Looks only among INAPP purchases. When none matches, it returns ITEM_NOT_OWNED paired with a
     * null purchase.
     */
    suspend fun awaitConsumePurchase(productId: String): u_2<g_2, Purchase?>? {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
            i0_2.a(ioDispatcher).launch {
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)

                if (purchase != null) {
                    val params =
                            h_2
                                    .b()
                                    .b(purchase.i())
                                    .a()
                    getBillingClient().b(params) { billingResult, _ ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.c()} (${billingResult.a()})")
                        if (cont.isActive) {
                            cont.resume(u_2(billingResult, purchase))
                        }
                    }
                } else {
                    val billingResult =
                            g_2
                                    .d()
                                    .d(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .b("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                                    .a()
                    if (cont.isActive) {
                        cont.resume(u_2(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * A failed reconnect returns SERVICE_UNAVAILABLE with a null list. A non-OK query keeps its
     * result but pairs it with a null list.
     */
    suspend fun queryPurchasesAsync(productType: String): u_2<g_2, List<com.android.billingclient.api.Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")

        if (!getBillingClient().f() || !isConnected) {
            val startResult = awaitStartConnection()
            if (!startResult) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                return u_2(g_2.d()
                        .d(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .b("PlayStoreHelper queryPurchasesAsync reconnect failed")
                        .a(),
                        null)
            }
        }

        return suspendCancellableCoroutine { cont ->
            getBillingClient().j(
                    r_2
                            .a()
                            .b(productType)
                            .a()
            ) { billingResult, purchasesList ->
                LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.c()} (${billingResult.a()})")

                if (billingResult.c() == BillingClient.BillingResponseCode.OK) {
                    if (cont.isActive) {
                        cont.resume(u_2(billingResult, purchasesList))
                    }
                } else {
                    if (cont.isActive) {
                        cont.resume(u_2(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * Categories 2 and 3 get names only for the log. The raw categoryId is what gets passed on.
     */
    fun showInAppMessages(categoryId: Int, listener: l_2<Int, h0_2>? = null) {
        val cID = when (categoryId) {
            2 -> {
                "TRANSACTIONAL"
            }
            3 -> {
                "PROMOTIONAL"
            }
            else -> {
                categoryId.toString()
            }
        }
        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages($cID)")

        i0_2.a(mainDispatcher).launch {
            val inAppMessageParams =
                    InAppMessageParams.a()
                            .a(categoryId)
                            .b()

            val addMessageResponse =
                    getBillingClient().k(activity, inAppMessageParams) {
                        when (it.a()) {
                            0 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
                            }
                            1 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
                                // Only a status update notifies iapUpdatedListener. The listener
                                // receives every callback code.
                                iapUpdatedListener.invoke()
                            }
                            2 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NAVIGATE_TO_DEV_APP_STORE")
                            }
                            else -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${it.a()}")
                            }
                        }
                        listener?.invoke(it.a())
                    }
            // OK adds nothing, because the callback above reports the outcome.
            // SERVICE_DISCONNECTED and FEATURE_NOT_SUPPORTED are passed through, and any other
            // code reaches the listener as -99.
            when (addMessageResponse.c()) {
                BillingClient.BillingResponseCode.OK -> {}
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SERVICE_DISCONNECTED")
                    listener?.invoke(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                }
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages FEATURE_NOT_SUPPORTED")
                    listener?.invoke(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                }
                else -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages BillingResponseCode Error(${addMessageResponse.c()})")
                    listener?.invoke(-99)
                }
            }
        }
    }

    fun onPause() {
        isPause = true;
    }
    /**
     * If a flow is still pending on resume, it is failed with ERROR after 5000 ms (5 s). This is
     * skipped if a purchase update clears it first or the Activity pauses again within that time.
     * A later resume schedules a fresh check.
     */
    fun onResume() {
        isPause = false
        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed( {
                if (!isPause) {
                    purchaseListener?.also {
                        val billingResult = g_2
                                .d()
                                .d(BillingClient.BillingResponseCode.ERROR)
                                .b("PlayStoreHelper onResume purchase failed, timeout")
                                .a()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it.outerListener.invoke(billingResult, null)
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    /**
     * Runs on the main dispatcher. The next getBillingClient call builds a new client.
     */
    fun onDestroy() {
        i0_2.a(mainDispatcher).launch {
            billingClient?.c()
            billingClient = null
        }
    }
}
