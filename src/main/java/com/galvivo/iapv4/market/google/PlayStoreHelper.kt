/*
 * Wraps the Play Billing client for an activity. It connects on demand, queries product details
 * and owned purchases, launches purchase flows, acknowledges or consumes purchases, and shows
 * in-app messages. Each public billing call first checks that the client is ready and that
 * isConnected is set, and otherwise suspends on awaitStartConnection; a failed connection drops
 * the client so the next getBillingClient call builds a fresh one. Callback-style library calls
 * become suspend results through suspendCancellableCoroutine, with background steps on
 * ioDispatcher and client calls that show UI on the main dispatcher. A purchase started by
 * purchaseFlow parks its caller in purchaseListener until the purchases-updated listener or the
 * onResume timeout delivers a result and clears it; unclaimed purchase updates go to
 * iapUpdatedListener.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.logger.LoggerImpl

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Holds one lazily built billing client per instance. activity builds the client and hosts in-app
 * messages, while purchaseFlow takes its own activity for the billing UI; iapUpdatedListener is
 * called with no arguments when purchases arrive that no pending purchaseFlow claims, or when an
 * in-app message reports a subscription status update.
 */
class PlayStoreHelper(private val activity: Activity, private val iapUpdatedListener: Function0<Unit>) {

    // background billing work runs here
    private val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    // billing calls that need the main thread run here
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Describes the one purchase flow that is waiting for its result: the product and account id
     * are matched against incoming purchases, and outerListener receives the outcome with either a
     * purchase or null.
     */
    class PurchaseFlowListener(
            val productDetail: ProductDetails, val obfuscatedAccountId: String?, val outerListener: Function2<BillingResult, com.android.billingclient.api.Purchase?, Unit>)

    /**
     * Built lazily by getBillingClient and set to null whenever setup fails, the service
     * disconnects, connecting throws or onDestroy runs, which forces the next access to build a
     * new client.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set only after launchBillingFlow returns OK and cleared by whichever delivers a result, the
     * purchases-updated listener or the onResume timeout; a second purchaseFlow replaces a flow
     * that is still pending.
     */
    private var purchaseListener: PurchaseFlowListener? = null
    /**
     * Set true only by a successful setup callback and false on setup failure, disconnect or
     * exception; every billing call checks it together with isReady.
     */
    private var isConnected: Boolean = false
    /**
     * Lets the delayed check posted by onResume skip reporting a timeout when the activity was
     * paused again before the delay ended.
     */
    private var isPause: Boolean = false

    /**
     * Returns the current client, or builds a new one when none exists or the old one reports
     * CLOSED or DISCONNECTED. A newly built client is not connected yet, so callers follow with
     * awaitStartConnection when isReady or isConnected is false.
     */
    internal fun getBillingClient(): BillingClient {
        val stateCode: Int? = billingClient?.connectionState
        if (stateCode == BillingClient.ConnectionState.CLOSED || stateCode == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient = null
        }

        if (billingClient != null) {
            return billingClient!!
        }

        // Pending purchases are enabled for one-time products and the library may reconnect the
        // service by itself. The listener set here receives every purchase update of this client,
        // including the results of purchaseFlow.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .setListener { billingResult, list ->
                    CoroutineScope(ioDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        val updatedResponseCode = billingResult.responseCode
                        // Read once, so the branch below works on one snapshot even if
                        // purchaseListener changes while the coroutine switches to the main
                        // dispatcher.
                        val listener = purchaseListener

                        if (listener != null) {
                            withContext(mainDispatcher) {
                                if (updatedResponseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                    for (purchase in list) {
                                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                        // A purchase claims the pending flow only when its first
                                        // product id equals the flow's product id and its account
                                        // identifier equals the one given to purchaseFlow, where
                                        // two nulls count as equal. Example: a flow for product p
                                        // with a null account id is claimed by a purchase of [p]
                                        // that has no account identifiers.
                                        if (listener.productDetail.productId == purchase.products.first()
                                                && listener.obfuscatedAccountId == purchase.accountIdentifiers?.obfuscatedAccountId) {
                                            listener.outerListener.invoke(billingResult, list.first())
                                            // Clearing here leaves a later onResume timeout
                                            // nothing to report, and return@withContext skips the
                                            // iapUpdatedListener call below.
                                            purchaseListener = null
                                            return@withContext
                                        }
                                    }
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $list \nbut now Purchasing!")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")
                                    // Reached when OK purchases arrived but none matched; the flow
                                    // stays pending and the purchases are reported as a general
                                    // update.
                                    iapUpdatedListener.invoke()
                                } else {
                                    // Any non-OK code, or OK with a null list, ends the pending
                                    // flow with that result and no purchase.
                                    listener.outerListener.invoke(billingResult, null)
                                    purchaseListener = null
                                }
                            }
                        } else {
                            // With no pending flow, updates are only logged, and
                            // iapUpdatedListener below runs for every response code, including
                            // errors and null lists.
                            if (updatedResponseCode == BillingClient.BillingResponseCode.OK && list != null) {
                                for (purchase in list) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }
                            withContext(mainDispatcher) {
                                iapUpdatedListener.invoke()
                            }
                        }
                    }
                }
                .build()
        return billingClient!!
    }

    /**
     * Queries one-time (INAPP) product details; null means either the connection or the query
     * failed.
     */
    suspend fun awaitQueryConsumableProductDetails(productIds: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIds, BillingClient.ProductType.INAPP)
    }

    /**
     * Same as the consumable query but for subscription products.
     */
    suspend fun awaitQuerySubsProductDetails(productIds: ArrayList<String>): List<ProductDetails>? {
        return queryProductDetailsAsync(productIds, BillingClient.ProductType.SUBS)
    }

    private suspend fun queryProductDetailsAsync(productIds: ArrayList<String>, productType: String): List<ProductDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")

        // Reconnects first when the client is not ready or the last setup did not succeed; a
        // failed reconnect returns null without querying.
        if (!getBillingClient().isReady || !isConnected) {
            val startResult = awaitStartConnection()
            if (!startResult) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }

        // Bridges the callback to a suspend result; the isActive checks keep a cancelled or
        // already resumed continuation from being resumed again.
        return suspendCancellableCoroutine { cont ->
            val queryItemList = ArrayList<QueryProductDetailsParams.Product>()
            // Each id gets its own entry with the same productType, so one call cannot mix INAPP
            // and SUBS products.
            productIds.forEach { productId ->
                val queryItem = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()
                queryItemList.add(queryItem)
            }
            val queryParam = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(queryItemList)
                    .build()
            try {
                getBillingClient().queryProductDetailsAsync(queryParam) { billingResult, productDetailResult ->
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    val productList = productDetailResult.productDetailsList
                    // Resumes with the details list on OK and with null on any other code, so
                    // callers do not learn which error occurred.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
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
                // A throw while issuing the query also resumes with null instead of propagating to
                // the caller.
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $e")
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
        }
    }

    /**
     * Starts the connection on the main dispatcher and suspends until setup reports success (true)
     * or failure (false). Setup failure, a service disconnect and a thrown exception each end the
     * connection, clear the client and set isConnected false, so the next getBillingClient builds
     * a fresh client.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
            CoroutineScope(mainDispatcher).launch {
                try {
                    getBillingClient().startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                // The feature checks only feed this log line; their results do not
                                // change whether setup counts as successful.
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper " +
                                        "isSupported?\n" +
                                        "    PRODUCT_DETAILS : ${getBillingClient().isFeatureSupported("fff").responseCode == BillingClient.BillingResponseCode.OK}\n" +
                                        "    SUBSCRIPTIONS : ${getBillingClient().isFeatureSupported("subscriptions").responseCode == BillingClient.BillingResponseCode.OK}\n" +
                                        "    SUBSCRIPTIONS_UPDATE : ${getBillingClient().isFeatureSupported("subscriptionsUpdate").responseCode == BillingClient.BillingResponseCode.OK}\n" +
                                        "    PRICE_CHANGE_CONFIRMATION : ${getBillingClient().isFeatureSupported("priceChangeConfirmation").responseCode == BillingClient.BillingResponseCode.OK}\n" +
                                        "    IN_APP_MESSAGING : ${getBillingClient().isFeatureSupported("bbb").responseCode == BillingClient.BillingResponseCode.OK}\n"
                                )
                                isConnected = true
                                if (cont.isActive) {
                                    cont.resume(true)
                                }
                            } else {
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                                isConnected = false
                                billingClient?.endConnection()
                                billingClient = null
                                if (cont.isActive) {
                                    cont.resume(false)
                                }
                            }
                        }

                        // This callback can also fire long after setup succeeded; the continuation
                        // is then already completed, so it only resets the state so that the next
                        // caller reconnects.
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                            isConnected = false
                            billingClient?.endConnection()
                            billingClient = null
                            if (cont.isActive) {
                                cont.resume(false)
                            }
                        }
                    })
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                    isConnected = false
                    billingClient?.endConnection()
                    billingClient = null
                    if (cont.isActive) {
                        cont.resume(false)
                    }
                }
            }
        }
    }

    /**
     * Launches the billing UI for one product and returns at once; the outcome reaches listener
     * later. A failed reconnect reports SERVICE_UNAVAILABLE, a non-OK launch result is passed on
     * as is, a launch exception becomes BILLING_UNAVAILABLE, and an OK launch parks listener in
     * purchaseListener for the purchases-updated path or the onResume timeout.
     */
    fun purchaseFlow(activity: Activity, productDetails: ProductDetails, offerToken: String?, oldPurchase: Purchase?, obfuscatedAccountId: String?, listener: Function2<BillingResult, com.android.billingclient.api.Purchase?, Unit>) {
        LoggerImpl.iL("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    offerToken: $offerToken\n    oldPurchase: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] PlayStoreHelper purchaseFlow")
        CoroutineScope(ioDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                val startResult = awaitStartConnection()
                if (!startResult) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val billingResult =
                            BillingResult
                                    .newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                                    .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                                    .build()
                    // This failure is reported from the IO coroutine, while the other results of
                    // this method are delivered on the main dispatcher.
                    listener.invoke(billingResult, null)
                    return@launch
                }
            }

            val builder = BillingFlowParams.newBuilder()

            val paramProductDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)

            var tokenId = offerToken

            // Only subscriptions get an offer token and the personalized-offer flag; for INAPP
            // products offerToken is ignored.
            if (productDetails.productType.equals(BillingClient.ProductType.SUBS)) {
                // For subscriptions with no usable offerToken, the first entry of
                // productDetails.subscriptionOfferDetails supplies it. An empty string is used when that lookup is
                // null.
                if (tokenId.isNullOrBlank()) {
                    tokenId = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                }
                paramProductDetailsParams.setOfferToken(tokenId)
                builder.setIsOfferPersonalized(true)
            }

            builder.setProductDetailsParamsList(listOf(paramProductDetailsParams.build()))

            // A non-null oldPurchase turns the request into a subscription update that names the
            // old purchase by its token and passes replacement mode 1 as it is.
            if (oldPurchase != null) {
                val updateParam = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchase.purchaseToken)
                        .setSubscriptionReplacementMode(1)
                        .build()
                builder.setSubscriptionUpdateParams(updateParam)
            }

            // The same id is stored in PurchaseFlowListener, where the purchases-updated listener
            // compares it with each purchase's account identifiers.
            if (obfuscatedAccountId != null) {
                builder.setObfuscatedAccountId(obfuscatedAccountId)
            }

            val params = builder.build()

            // launchBillingFlow runs on the main dispatcher, and purchaseListener is set only
            // after an OK result, so a rejected launch leaves no pending flow behind.
            withContext(mainDispatcher) {
                try {
                    val billingResult = getBillingClient().launchBillingFlow(activity, params)
                    LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        purchaseListener = PurchaseFlowListener(productDetails, obfuscatedAccountId, listener)
                    } else {
                        listener.invoke(billingResult, null)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")
                    val billingResult =
                            BillingResult
                                    .newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                                    .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                                    .build()
                    listener.invoke(billingResult, null)
                }
            }
        }
    }

    /**
     * Returns the first purchase whose first products entry equals productId. Returns null when
     * reconnecting fails, nothing matches, or the query throws.
     */
    private suspend fun awaitFindPurchase(productId: String, productType: String): com.android.billingclient.api.Purchase? {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                // This reconnect check runs before queryPurchasesAsync, which repeats the same
                // check and finds the client ready when this one succeeded.
                if (!getBillingClient().isReady || !isConnected) {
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
                    // queryPurchasesAsync gives a null list on any non-OK result, so a failed
                    // query ends in the same null as no match. Example: owned purchases with
                    // products [a] and [b, c] and productId c match nothing, since only the first
                    // product of each purchase is compared.
                    queryPurchasesAsync(productType).second?.find {
                        it?.products?.get(0).equals(productId)
                    }?.let { purchase ->
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchasesAsync: $productId")
                        if (cont.isActive) {
                            cont.resume(purchase)
                        }
                        // Returning here keeps the no-match resume below from running after a
                        // match.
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
     * Looks up an owned subscription by productId and acknowledges it, resuming with the library's
     * result and the purchase. When no purchase is found for any reason, acknowledgePurchase is
     * not called and a locally built ITEM_NOT_OWNED result comes back with a null purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")

            CoroutineScope(ioDispatcher).launch {
                // Only SUBS purchases are searched, so a one-time product id is reported as not
                // owned here.
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.SUBS)

                if (purchase != null) {
                    val params =
                            AcknowledgePurchaseParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                    // The acknowledge result is passed through unchanged, error codes included,
                    // and the found purchase is returned even when acknowledging failed.
                    getBillingClient().acknowledgePurchase(params) { billingResult ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                        if (cont.isActive) {
                            cont.resume(Pair(billingResult, purchase))
                        }
                    }
                } else {
                    val billingResult =
                            BillingResult
                                    .newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                                    .build()

                    if (cont.isActive) {
                        cont.resume(Pair(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * Counterpart of awaitAcknowledgePurchase for one-time products: finds an owned INAPP purchase
     * by productId and consumes it, or returns a local ITEM_NOT_OWNED result with no purchase.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(ioDispatcher).launch {
                val purchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)

                if (purchase != null) {
                    val params =
                            ConsumeParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                    // The token given to the consume callback is ignored; the purchase found
                    // earlier is returned together with the result.
                    getBillingClient().consumeAsync(params) { billingResult, _ ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        if (cont.isActive) {
                            cont.resume(Pair(billingResult, purchase))
                        }
                    }
                } else {
                    val billingResult =
                            BillingResult
                                    .newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                                    .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                                    .build()
                    if (cont.isActive) {
                        cont.resume(Pair(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * Returns the library result with the owned purchases of one product type. The list is
     * non-null only for OK; a failed reconnect gives a locally built SERVICE_UNAVAILABLE result
     * with a null list, and other codes keep the library's own result.
     */
    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<com.android.billingclient.api.Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")

        if (!getBillingClient().isReady || !isConnected) {
            val startResult = awaitStartConnection()
            if (!startResult) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                return Pair(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed")
                        .build(),
                        null)
            }
        }

        // No try/catch surrounds this call, so a throw from queryPurchasesAsync propagates to the
        // caller; awaitFindPurchase catches it and resumes with null.
        return suspendCancellableCoroutine { cont ->
            getBillingClient().queryPurchasesAsync(
                    QueryPurchasesParams
                            .newBuilder()
                            .setProductType(productType)
                            .build()
            ) { billingResult, purchasesList ->
                LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (cont.isActive) {
                        cont.resume(Pair(billingResult, purchasesList))
                    }
                } else {
                    if (cont.isActive) {
                        cont.resume(Pair(billingResult, null))
                    }
                }
            }
        }
    }

    /**
     * Asks the library to show in-app messages of one category over activity. listener receives
     * the message result code from the callback, or, when the immediate response is not OK,
     * SERVICE_DISCONNECTED, FEATURE_NOT_SUPPORTED or a fixed -99 for any other code.
     */
    fun showInAppMessages(categoryId: Int, listener: Function1<Int, Unit>? = null) {
        // categoryName only feeds the log while the raw categoryId goes to InAppMessageParams; for
        // example 2 logs TRANSACTIONAL and 7 logs 7.
        val categoryName = when (categoryId) {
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
        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages($categoryName)")

        // Runs on the main dispatcher and, unlike the other billing calls, does not check isReady
        // or isConnected first.
        CoroutineScope(mainDispatcher).launch {
            val inAppMessageParams =
                    InAppMessageParams.newBuilder()
                            .addInAppMessageCategoryToShow(categoryId)
                            .build()

            val addMessageResponse =
                    getBillingClient().showInAppMessages(activity, inAppMessageParams) {
                        // Going by the log labels, code 1 reports a subscription status update,
                        // the only case that also triggers iapUpdatedListener.
                        when (it.responseCode) {
                            0 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
                            }
                            1 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
                                iapUpdatedListener.invoke()
                            }
                            2 -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NAVIGATE_TO_DEV_APP_STORE")
                            }
                            else -> {
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${it.responseCode}")
                            }
                        }
                        listener?.invoke(it.responseCode)
                    }
            // The immediate response is separate from the callback result: OK does nothing here
            // and leaves listener to the callback.
            when (addMessageResponse.responseCode) {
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
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages BillingResponseCode Error(${addMessageResponse.responseCode})")
                    listener?.invoke(-99)
                }
            }
        }
    }

    fun onPause() {
        isPause = true;
    }
    /**
     * When the activity resumes with a purchase flow still pending, waits 5000 ms on the main
     * looper and, if the activity was not paused again and no result has arrived by then, fails
     * the flow with ERROR and clears it. Example: resume at time t, a purchase update at t+2 s
     * clears purchaseListener, so the check at t+5 s does nothing.
     */
    fun onResume() {
        isPause = false
        if (purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed( {
                if (!isPause) {
                    // purchaseListener is read when the delay ends, not when the check is posted,
                    // so a flow that replaced the old one during the wait is the one failed.
                    purchaseListener?.also {
                        val billingResult = BillingResult
                                .newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                                .build()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it.outerListener.invoke(billingResult, null)
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    /**
     * Ends the connection on the main dispatcher and drops the client; isConnected keeps its
     * value, but later calls still reconnect because a newly built client is not ready.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }
}
