/*
 * Connects the IAP layer to Google Play Billing. marketConnect opens the billing connection
 * through PlayStoreHelper and fills playStoreProducts with details for the configured in-app and
 * subscription ids. The product-info, purchase, restore and transactionFinish calls then read that
 * map, so lookups miss until marketConnect has loaded it. Purchases and restores exclude each
 * other through the isPurchasing and isRestoring flags: a purchase or restore sets its flag, and
 * finishPurchase or the restore coroutine clears it before reporting. Store work runs in
 * coroutines on an IO dispatcher, and results reach callers through IapV4Impl callbacks or the
 * given listeners.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingResult
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Single shared instance, so the flags and the product map are shared by every caller and persist
 * between calls. onDestroy resets the flags but leaves the map as it is.
 */
internal object PlayStore: BaseMarketAPI() {
    /**
     * Set just before a purchase flow starts and cleared only in finishPurchase or onDestroy.
     * While it is true, purchase, purchaseSubscription and both restores answer -3
     * IAPV4InProgressPurchasing.
     */
    private var isPurchasing: Boolean = false
    /**
     * Set by internalRestore before its query and cleared on every exit path of the restore
     * coroutine, and also in finishPurchase and onDestroy. While it is true, purchases and
     * restores answer -3 IAPV4InProgressRestoring.
     */
    private var isRestoring: Boolean = false
    /**
     * The IO dispatcher is combined with one SupervisorJob, so every CoroutineScope built from it
     * shares that job. A failure in one launched coroutine does not cancel its siblings.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val mainDispatcher = Dispatchers.Main
    /**
     * Created on first use with whatever HiveActivity.recentActivity is at that moment, and kept
     * afterwards. purchaseFlow is still handed the current recent activity on each call.
     */
    private val playStoreHelper: PlayStoreHelper by lazy { PlayStoreHelper(HiveActivity.recentActivity, interworkIapUpdatedListener) }
    /**
     * Keyed by Play product id. marketConnect writes it from an IO coroutine, and other threads
     * read it, so a concurrent map is used. Entries are overwritten on reconnect but never removed
     * in this object.
     */
    private val playStoreProducts: ConcurrentHashMap<String, PlayStoreProduct> = ConcurrentHashMap()

    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
    }

    /**
     * Turns one purchase-flow result into a ResultAPI, builds a receipt only for a completed
     * purchase, clears both busy flags and passes everything to IapV4Impl.onPurchaseFinish. A
     * non-OK response or a null purchase is classified by response code; an OK result with a
     * purchase is classified by purchaseState. Example: responseCode 0 with purchaseState 2 gives
     * 12 IAPV4PlayStorePending and no receipt, and responseCode 7 gives -10 IAPV4NeedRestore.
     */
    private fun finishPurchase(playStoreProduct: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: " + billingResult.responseCode + " (" + billingResult.debugMessage + "), subCode: " + billingResult.onPurchasesUpdatedSubResponseCode)
        LoggerImpl.iL("\n    purchase: " + purchase)

        val resultAPI: ResultAPI
        var playStoreReceipt: PlayStoreReceipt? = null

        // response code 0 is OK
        if (billingResult.responseCode != 0 || purchase == null) {
            val subCode = billingResult.onPurchasesUpdatedSubResponseCode

            when (billingResult.responseCode) {
                // USER_CANCELED
                1 -> {
                    val message = "[HiveIAP] PlayStore purchase user canceled. subCode: $subCode"
                    LoggerImpl.w(message)
                    resultAPI = ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, message)
                }
                // ITEM_ALREADY_OWNED
                7 -> {
                    val message = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. subCode: $subCode"
                    LoggerImpl.w(message)
                    resultAPI = ResultAPI(-10, ResultAPI.Code.IAPV4NeedRestore, message)
                }
                else -> {
                    val message = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}, subCode: $subCode"
                    LoggerImpl.w(message)
                    resultAPI = ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, message)
                }
            }
        } else {
            when (purchase.purchaseState) {
                // PENDING
                2 -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    resultAPI = ResultAPI(12, ResultAPI.Code.IAPV4PlayStorePending, "[HiveIAP] PlayStore purchase PENDING")
                }
                // PURCHASED
                1 -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    resultAPI = ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
                }
                else -> {
                    val message = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE. purchaseState: ${purchase.purchaseState}, subCode: ${billingResult.onPurchasesUpdatedSubResponseCode}"
                    LoggerImpl.w(message)
                    resultAPI = ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, message)
                }
            }
        }

        // A receipt needs a success, the purchased state, a known product and store info for the
        // first product id. Only products[0] is looked up. If getProductInfo returns null, the
        // success is still reported, with a null receipt.
        if (resultAPI.isSuccess && purchase != null && purchase.purchaseState == 1 && playStoreProduct != null) {
            getProductInfo(purchase.products[0])?.let { storeProduct ->
                playStoreReceipt = PlayStoreReceipt(storeProduct, playStoreProduct, purchase, iapPayload, false)
            }
        }

        // Cleared for every outcome, cancels and errors included, so the next purchase or restore
        // is not rejected as busy.
        isPurchasing = false
        isRestoring = false

        IapV4Impl.onPurchaseFinish(resultAPI, playStoreReceipt, listener)
    }

    /**
     * Queries the owned purchases of one product type ("inapp" or "subs"). It reports, as receipts
     * marked restored, those in the purchased state whose product marketConnect loaded. The busy
     * checks run synchronously and report at once; the query and its report run in an IO
     * coroutine. A query failure or exception gives -8, no match gives 10 IAPV4NothingToRestore,
     * and anything else gives success with the list.
     */
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")

        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore $productType restore error: now Purchasing!"
            LoggerImpl.e(message)
            return IapV4Impl.onRestoreFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"), null, listener)
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore $productType restore error: now Restoring!"
            LoggerImpl.e(message)
            return IapV4Impl.onRestoreFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"), null, listener)
        }

        // Set before launching, so a second call arriving before the coroutine runs is rejected as
        // restoring.
        isRestoring = true

        val errorHandler = CoroutineExceptionHandler { _, exception ->
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore coroutine exception catch: $exception")
        }

        CoroutineScope(ioDispatcher).launch(errorHandler) {
            try {
                // The first element of the pair is the BillingResult and the second is the
                // purchase list, which may be null.
                val purchaseList = playStoreHelper.queryPurchasesAsync(productType)
                val billingResult = purchaseList.first

                // A null purchase list is treated the same as a nonzero response code: -8 FailToRestore.
                if (billingResult.responseCode != 0 || purchaseList.second == null) {
                    val message = "[HiveIAP] PlayStore $productType restore queryPurchases failed: ${billingResult.responseCode} (${billingResult.debugMessage})"
                    LoggerImpl.w(message)

                    isRestoring = false
                    return@launch IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
                }

                LoggerImpl.d("[HiveIAP] PlayStore $productType restore query was successful.")

                val restoreList = ArrayList<IAPV4Receipt>()
                // The null case returned above, so the list is non-null here. Null entries and
                // pending purchases are skipped, and a purchase is matched by its first product id
                // only.
                purchaseList.second!!.forEach { purchase ->
                    if (purchase != null && purchase.purchaseState == 1) {
                        val purchased = playStoreProducts[purchase.products[0]]
                        val storeProduct = getProductInfo(purchase.products[0])

                        // Both lookups must succeed. A purchase of an id that marketConnect did
                        // not load, or one without product info, is only logged and left out of
                        // the list.
                        if (purchased != null && storeProduct != null) {
                            restoreList.add(PlayStoreReceipt(storeProduct, purchased, purchase, null, true))
                        } else {
                            LoggerImpl.e("[HiveIAP] PlayStore $productType restored but unknown product: (${purchase.products[0]})")
                        }
                    }
                }

                // Example: three owned purchases, two pending and one of an unknown product, leave
                // the list empty. The result is then 10 IAPV4NothingToRestore, not an error.
                if (restoreList.isEmpty()) {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore not owned.")
                    isRestoring = false
                    IapV4Impl.onRestoreFinish(ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] PlayStore $productType restore not owned"), null, listener)
                } else {
                    LoggerImpl.i("[HiveIAP] PlayStore $productType restore owned. : ${restoreList.size}")
                    isRestoring = false
                    IapV4Impl.onRestoreFinish(ResultAPI(), restoreList, listener)
                }
            } catch (e: Throwable) {
                // Any throwable from the query or from building receipts lands here, so
                // isRestoring is still cleared. The CoroutineExceptionHandler only sees what
                // escapes this catch.
                val message = "[HiveIAP] PlayStore $productType restore queryPurchases exception: $e"
                LoggerImpl.w(message)
                isRestoring = false
                IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, message), null, listener)
            }
        }
    }

    /**
     * Answers from the products marketConnect already loaded, keeping entries whose details are
     * in-app. Entries with null productDetails fail the filter, and the matching values are passed
     * on to internalProductInfo.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        // Products are split by productDetails.productType: "inapp" here, "subs" for subscriptions. An
        // empty split answers -8 with a null list and balance 0, without any store query.
        val products = playStoreProducts.filter { it.value.productDetails?.productType == "inapp" }

        if (products.isEmpty()) {
            val message = "[HiveIAP] PlayStore getProductInfo product detail is empty."
            LoggerImpl.w(message)
            return listener.onIAPV4ProductInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, message), null, 0)
        }

        internalProductInfo("PlayStore", ArrayList(products.values), listener)
    }

    /**
     * Works like getProductInfo but for "subs" products. On success, it also asks the helper to
     * show category-2 in-app messages before forwarding the result.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")

        val products = playStoreProducts.filter { it.value.productDetails?.productType == "subs" }

        if (products.isEmpty()) {
            val message = "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."
            LoggerImpl.w(message)
            return listener.onIAPV4ProductInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, message), null, 0)
        }

        // The wrapping listener lets the in-app messages appear only after a successful answer.
        // The caller's listener receives the result, list and balance unchanged.
        internalSubscriptionProductInfo("PlayStore", ArrayList(products.values), object : IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                if (result.isSuccess) {
                    // in-app message category 2 (transactional)
                    playStoreHelper.showInAppMessages(2)
                }

                listener.onIAPV4ProductInfo(result, iapV4ProductList, balance)
            }
        })
    }

    /**
     * Opens the billing connection and loads product details into playStoreProducts: first
     * market.marketPidList as in-app products, then market.marketSubscriptionPidList as
     * subscriptions. It sets isInitialized from the outcome. Failure paths set isInitialized false
     * and report -5 or -8. Success needs the map to be non-empty after both steps, and entries
     * from an earlier connect also count, since the map is not cleared here.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        // Only both lists being empty is rejected, before any connection is tried; one non-empty
        // list is enough.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val message = "[HiveIAP] PlayStore pids is nothing."
            LoggerImpl.e(message)
            isInitialized = false

            val marketTypeList = ArrayList<IAPV4Type>().apply { add(IAPV4Type.GOOGLE_PLAYSTORE) }
            return listener.onIAPV4MarketInfo(ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] PlayStore pids is nothing"), marketTypeList)
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $it")
        }

        // connect
        val errorHandler = CoroutineExceptionHandler { _, exception ->
            LoggerImpl.e("[HiveIAP] PlayStore starting setup coroutine exception catch: $exception")
        }

        CoroutineScope(ioDispatcher).launch(errorHandler) {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")
            val isConnected = playStoreHelper.awaitStartConnection()

            val marketTypeList = ArrayList<IAPV4Type>().apply { add(IAPV4Type.GOOGLE_PLAYSTORE) }

            if (!isConnected) {
                val message = "[HiveIAP] PlayStore connection failed"
                LoggerImpl.w(message)
                isInitialized = false

                // Unlike the query failures below, this failure reports from the IO coroutine
                // without switching to the main dispatcher.
                return@launch listener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreSetupFail, message), marketTypeList)
            }

            run {
                // consumable and managed (inapp)
                val consumableProductIds = ArrayList<String>()
                market.marketPidList.forEach {
                    consumableProductIds.add(it)
                }

                // Null means the query itself failed, which aborts setup before the subscription
                // step. An empty list is not treated as an error here.
                val consumableProductDetails = playStoreHelper.awaitQueryConsumableProductDetails(consumableProductIds)

                if (consumableProductDetails == null) {
                    val message = "[HiveIAP] PlayStore consumable query product detail error"
                    LoggerImpl.w(message)
                    isInitialized = false
                    // Returning the withContext result ends the coroutine, so the subscription
                    // step and the final check are skipped.
                    return@launch withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, message), marketTypeList)
                    }
                }

                // Details with null oneTimePurchaseOfferDetails are skipped, and so get no entry;
                // subscriptions use subscriptionOfferDetails the same way.
                consumableProductDetails.forEach { productDetail ->
                    productDetail.oneTimePurchaseOfferDetails?.let {
                        playStoreProducts[productDetail.productId] = PlayStoreProduct(productDetail)
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[" + productDetail.productId + "]: " + productDetail)
                    } ?: LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[" + productDetail.productId + "] is not available")
                }

                // Only logs which configured pids got an entry; a missing pid is not an error.
                // Iterating a copy walks a snapshot of the list.
                ArrayList(market.marketPidList).forEach { pid ->
                    if (playStoreProducts.containsKey(pid)) {
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: ${playStoreProducts[pid]}")
                    } else {
                        LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: does not exist")
                    }
                }
            }

            run {
                // subscription (subs)
                if (market.marketSubscriptionPidList.isNotEmpty()) {
                    val subProductIds = ArrayList<String>()
                    market.marketSubscriptionPidList.forEach {
                        subProductIds.add(it)
                    }

                    val subProductDetails = playStoreHelper.awaitQuerySubsProductDetails(subProductIds)

                    // A failed subs query aborts setup even though in-app entries were already
                    // stored; those entries stay in the map.
                    if (subProductDetails == null) {
                        val message = "[HiveIAP] PlayStore subs query product detail error"
                        LoggerImpl.w(message)
                        isInitialized = false
                        return@launch withContext(mainDispatcher) {
                            listener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, message), marketTypeList)
                        }
                    }

                    subProductDetails.forEach { productDetail ->
                        productDetail.subscriptionOfferDetails?.let {
                            // An id that appears in both lists is overwritten here with its
                            // subscription details.
                            playStoreProducts[productDetail.productId] = PlayStoreProduct(productDetail)
                            LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[" + productDetail.productId + "]: " + productDetail)
                        } ?: LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[" + productDetail.productId + "] is not available")
                    }

                    ArrayList(market.marketSubscriptionPidList).forEach { pid ->
                        if (playStoreProducts.containsKey(pid)) {
                            LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[$pid]: ${playStoreProducts[pid]}")
                        } else {
                            LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[$pid]: does not exist")
                        }
                    }
                }
            }

            // Example: on a first connect, three in-app pids that all lack one-time offer details,
            // and no subs pids, leave the map empty. The result is -8
            // IAPV4PlayStoreQueryInventoryFail.
            if (playStoreProducts.isNotEmpty()) {
                LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
                isInitialized = true
            } else {
                val message = "[HiveIAP] PlayStore query product detail is all empty"
                LoggerImpl.w(message)
                isInitialized = false

                return@launch withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail, message), marketTypeList)
                }
            }

            return@launch withContext(mainDispatcher) {
                listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] PlayStore success"), marketTypeList)
            }
        }
    }

    /**
     * Resets all three flags, so a purchase or restore left in progress no longer blocks new
     * calls, then tears down the helper before the base class. The loaded products stay in
     * playStoreProducts.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")

        isInitialized = false
        isPurchasing = false
        isRestoring = false

        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    /**
     * The helper is paused before the base class handles the pause.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")

        playStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * Runs in the reverse order of onPause: the base class resumes first, then the helper.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.d("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, quantity:Int, listener: IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(message)
            return IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchase error: now Purchasing!"), null, listener)
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(message)
            return IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchase error: now Restoring!"), null, listener)
        }

        val productInfo = getProductInfo(marketPid)
        val playStoreProduct = playStoreProducts[marketPid]
        val productDetails = playStoreProduct?.productDetails

        // The pid must be known both to getProductInfo and to playStoreProducts with details, so a
        // purchase made before marketConnect has loaded products is rejected here.
        if (marketPid.isBlank() || productInfo == null || productDetails == null) {
            val message = "[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid"
            LoggerImpl.w(message)
            return IapV4Impl.onPurchaseFinish(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchase error: need product info for market pid"), null, listener)
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
        isPurchasing = true

        // The offer token and the old purchase are both null here; purchaseSubscription is the
        // caller that fills them in. The account uuid is passed with every purchase.
        playStoreHelper.purchaseFlow(HiveActivity.recentActivity, productDetails, null, null, HiveLifecycle.getAccount().accountUuid) { billingResult, purchase ->
            finishPurchase(playStoreProduct, billingResult, purchase, iapPayload, listener)
        }
    }

    /**
     * Starts a subscription purchase, optionally replacing the owned subscription whose first
     * product id equals param.oldMarketPid. The busy checks run synchronously. The lookups, the
     * owned-subscriptions query and setting isPurchasing happen in an IO coroutine after the
     * method returns.
     */
    @Synchronized
    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.iL("[HiveIAP] PlayStore purchaseSubscription: $param")
        LoggerImpl.iR("[HiveIAP] PlayStore purchaseSubscription")

        if (isPurchasing) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
            LoggerImpl.e(message)
            return IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressPurchasing, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"), null, listener)
        }

        if (isRestoring) {
            val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
            LoggerImpl.e(message)
            return IapV4Impl.onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4InProgressRestoring, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"), null, listener)
        }

        val errorHandler = CoroutineExceptionHandler { _, exception ->
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate coroutine exception catch: $exception")
        }

        CoroutineScope(ioDispatcher).launch(errorHandler) {
            val productInfo = getProductInfo(param.marketPid)
            val playStoreProduct = playStoreProducts[param.marketPid]
            val productDetails = playStoreProduct?.productDetails

            // Only the list part of the result is used, to find the purchase being replaced.
            val purchaseList = playStoreHelper.queryPurchasesAsync("subs")
            // The first subscription purchase whose first product id equals oldMarketPid. It is
            // null when none matches or the list is null, and then null is passed to purchaseFlow.
            val oldPurchase = purchaseList.second?.firstOrNull { it?.products?.get(0) == param.oldMarketPid }

            // Rejecting here leaves isPurchasing untouched, because it is only set below.
            if (param.marketPid.isBlank() || productInfo == null || productDetails == null) {
                val message = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: ${param.marketPid}"
                LoggerImpl.w(message)
                return@launch IapV4Impl.onPurchaseFinish(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"), null, listener)
            }

            LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")
            isPurchasing = true

            // param.offerToken and oldPurchase are passed through to the helper. The result takes
            // the same finishPurchase path as one-time purchases, with param.iapPayload as the
            // payload.
            playStoreHelper.purchaseFlow(HiveActivity.recentActivity, productDetails, param.offerToken, oldPurchase, HiveLifecycle.getAccount().accountUuid) { billingResult, purchase ->
                finishPurchase(playStoreProduct, billingResult, purchase, param.iapPayload, listener)
            }
        }
    }

    /**
     * Restores one-time ("inapp") purchases through internalRestore. The lock serializes its busy
     * checks with the other synchronized calls.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        internalRestore("inapp", listener)
    }

    /**
     * Restores subscriptions ("subs") through the same internalRestore path.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        internalRestore("subs", listener)
    }

    /**
     * Forwards directly to the helper without checking isInitialized; the callback may be null.
     */
    override fun showInAppMessages(category: Int, callback: ((resultCode: Int) -> Unit)?) {
        LoggerImpl.i("[HiveIAP] PlayStore showInAppMessages($category)")
        playStoreHelper.showInAppMessages(category, callback)
    }

    /**
     * Completes a delivered purchase in an IO coroutine: products whose type is "inapp" are
     * consumed, and any other type is acknowledged. The outcome goes to
     * IapV4Impl.onTransactionFinish with the pid. Store code 0 gives success and 8 gives 10.
     * Anything else, including the unknown-product 4, gives -8; both failures use
     * IAPV4PlayStoreFinishFail.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")

        val errorHandler = CoroutineExceptionHandler { _, exception ->
            LoggerImpl.e("[HiveIAP] PlayStore transactionFinish coroutine exception catch: $exception")
        }

        CoroutineScope(ioDispatcher).launch(errorHandler) {
            var receipt: IAPV4Receipt? = null
            val playStoreProduct = playStoreProducts[marketPid]
            val storeProduct = getProductInfo(marketPid)

            // Example: a pid that marketConnect never loaded skips the store call and yields 4,
            // which ends as -8 with a null receipt.
            val responseCode = if (playStoreProduct != null && storeProduct != null) {
                // The in arrayOf check is a membership test against a one-element array, which is
                // the same as comparing to "inapp".
                val consumeResult = when (playStoreProduct.type) {
                    in arrayOf("inapp") -> playStoreHelper.awaitConsumePurchase(marketPid)
                    else -> playStoreHelper.awaitAcknowledgePurchase(marketPid)
                }

                // The receipt is built only when the purchase is non-null, so a success can still
                // report a null receipt.
                receipt = consumeResult.second?.let { PlayStoreReceipt(storeProduct, playStoreProduct, it) }
                consumeResult.first.responseCode
            } else {
                // unknown product: reported as item unavailable
                4
            }

            val resultAPI: ResultAPI
            if (responseCode != 0) {
                resultAPI = when (responseCode) {
                    // ITEM_NOT_OWNED
                    8 -> {
                        val message = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid".also {
                            LoggerImpl.d(it)
                        }
                        // The not-owned case differs from other finish failures only by this
                        // positive 10, since both use IAPV4PlayStoreFinishFail.
                        ResultAPI(10, ResultAPI.Code.IAPV4PlayStoreFinishFail, message)
                    }
                    else -> {
                        val message = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode".also {
                            LoggerImpl.w(it)
                        }
                        ResultAPI(-8, ResultAPI.Code.IAPV4PlayStoreFinishFail, message)
                    }
                }
            } else {
                val message = "[HiveIAP] PlayStore transactionFinish successful"
                LoggerImpl.i(message)

                resultAPI = ResultAPI(0, ResultAPI.Code.Success, message)
            }

            // The receipt can also be non-null on failure, when the helper returned a purchase
            // together with a nonzero code.
            IapV4Impl.onTransactionFinish(resultAPI, marketPid, receipt, listener)
        }
    }
}
