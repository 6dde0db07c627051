/*
 * Runs a repayment flow for refunded purchases. Construction starts a background coroutine that
 * polls refund info until a request succeeds; if the refund list is non-empty, it connects to the
 * markets, loads product info per market, builds the item list and verifies any pending receipts.
 * `show` starts the game at once when nothing is owed, opens the repayment UI when setup is done,
 * or stores its callback for the setup coroutine to call later. Each repayment runs voidPurchase,
 * then server verification, then transactionFinish, then `refresh`. `productMap` is filled during
 * setup and read by `createSource`, `restoreRepayment` and `refresh`.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityCatching
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.repayment.ui.RepaymentUi
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.logger.LoggerImpl.d
import com.galvivo.logger.LoggerImpl.e
import com.galvivo.logger.LoggerImpl.i
import com.galvivo.logger.LoggerImpl.w
import com.galvivo.protocol.iapv4.RefundInfo.RefundInfoResponse
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * `account` is read from `HiveLifecycle` when the object is built, and the init block starts
 * network work at once, so constructing the class is enough to begin the flow.
 */
internal class Repayment(val activity: Activity, val account: HiveAccount = HiveLifecycle.getAccount()) {
    /**
     * Set to true only at the end of the setup coroutine; until then `show` just stores its
     * callback.
     */
    private var init = false
    /**
     * Holds a start-game callback passed to `show` before setup finished; the setup coroutine
     * calls it when it is done.
     */
    private var showListener: (()->Unit)? = null
    private val dataSource = RepaymentSource()
    private val repaymentUi = RepaymentUi(activity, dataSource)
    /**
     * Forwards lifecycle callbacks and activity results from the repayment UI's activity to
     * `IapV4Impl`; it is attached in `onRepayment` and detached in `onStartGame`.
     */
    private val repaymentUiActivityLifecycle = object : OnActivityLifecycle() {
        override fun onPause(activity: Activity) = IapV4Impl.onPause(activity)
        override fun onResume(activity: Activity) = IapV4Impl.onResume(activity)
        override fun onStart(activity: Activity) = IapV4Impl.onStart(activity)
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = IapV4Impl.onActivityResult(activity, requestCode, resultCode, data)
    }
    /**
     * Maps a market's `IAPV4Type.value` to its products keyed by `marketPid`; a market gets an
     * entry only when its product query returned a list.
     */
    private var productMap: HashMap<Int, HashMap<String, IAPV4Product>> = hashMapOf()
    /**
     * `show` reads this only when `init` is true, so its starting value never decides what `show`
     * does.
     */
    private var isRequireRepayment = true

    init {
        CoroutineScope(Dispatchers.Default).launch {
            d("[Repayment] init")
            // Retry until the refund info request succeeds
            var refundInfoResponse = getRefundInfo()
            while(refundInfoResponse.isFailure) {
                // With no attempt limit, setup waits here for as long as requests fail; with a
                // 10-second timeout setting the pause is 10000 ms.
                delay(Configuration.connectTimeoutSeconds * 1000L)
                refundInfoResponse = getRefundInfo()
            }

            // A null refund list or one of length 0 gives false.
            isRequireRepayment = refundInfoResponse.refundList?.let { it.length() > 0 } ?: false
            if(isRequireRepayment) {
                val marketTypeList: ArrayList<IAPV4Type>? = iapV4marketConnect()
                val marketIdList: MutableSet<Int> = mutableSetOf()
                // Each market is selected before its product query, and the result is stored under
                // that market's value; `marketIdList` keeps every connected market, even one whose
                // product query returned null.
                marketTypeList?.onEach {
                    IAPV4.setMarketSelection(it)
                    iapV4getProductInfo()?.let { pMap -> productMap[it.value] = pMap }
                    marketIdList.add(it.value)
                }

                // A null source, returned for an unsuccessful response, leaves the data source
                // unchanged.
                createSource(marketIdList, refundInfoResponse)?.let { dataSource.setTo(it) }
                // Verifies receipts still pending in each market, so items already repaid can move
                // to Complete before the UI opens.
                restoreRepayment()
            } else {
                // Nothing to repay: any waiting start-game callback runs on the main thread and
                // the UI is never built.
                init = true
                showListener?.let { listener -> withContext(Dispatchers.Main) { listener() } }
                return@launch
            }
            init = true
            // `show` is called from this background coroutine with the stored callback.
            showListener?.let { show(it) }
        }
    }

    /**
     * Returns null for an unsuccessful response. Otherwise an entry missing `refund_idx`,
     * `market_id`, `market_pid` or `refund_time` throws inside `runCatching` and is logged and
     * dropped. An entry whose product is found in `productMap` for its market becomes Require; any
     * other becomes Impossible, with a localized title and no price.
     */
    private fun createSource(marketIdList: Set<Int>, refundInfoResponse: RefundInfoResponse) : RepaymentSource? {
        d("[Repayment] createSource")

        if(refundInfoResponse.isSuccess) {
            val repaymentList : ArrayList<RepaymentItem> = arrayListOf()
            refundInfoResponse.refundList?.let { refundList ->
                (0..refundList.length()).onEach { i->
                    refundList.optJSONObject(i)?.let { item ->
                        runCatching {
                            val refundIndex = item.getInt("refund_idx")
                            val marketId = item.getInt("market_id")
                            val market = IAPV4Type.findValue(marketId).displayName
                            val marketPid = item.getString("market_pid")
                            val refundTime = item.getString("refund_time")

                            val quantity = item.optInt("quantity", 1)
                            // A quantity of 3 gives " x 3", so a price of "$0.99" shows as "$0.99
                            // x 3"; a quantity of 1, or none given, adds nothing.
                            val quantityStr = if(quantity > 1) " x ${quantity}" else ""

                            val iapV4Product = productMap[marketId]?.get(marketPid)
                            val title : String
                            val price : String
                            val state : RepaymentState

                            if(iapV4Product != null) {
                                title = iapV4Product.title
                                price = "${iapV4Product.displayPrice}$quantityStr"
                                state = RepaymentState.Require
                            } else {
                                title = activity.getString(R.string.hive_repayment_non_payable_product)
                                price = ""
                                state = RepaymentState.Impossible
                            }

                            val repaymentItem = RepaymentItem(refundIndex, marketId, market, marketPid, title, price, refundTime, quantity, state)
                            d("[Repayment] createSource - RepaymentItem : ${repaymentItem}")
                            repaymentList.add(repaymentItem)
                        }.onFailure { e1->
                            w("[Repayment] createSource exception : ${e1}")
                        }
                    }
                }
            }

            val site = refundInfoResponse.customerSite
            // Falls back from `vid` to `uid`, and then to an empty string.
            val vid = account.vid ?: account.uid ?: ""
            val guideTitle = refundInfoResponse.guideTitle
            val guideContent = refundInfoResponse.guideContent

            return RepaymentSource( marketIdList,
                                    site,
                                    vid,
                                    repaymentList,
                                    guideTitle,
                                    guideContent)
        }
        return null
    }

    private suspend fun getRefundInfo() : RefundInfoResponse {
        d("[Repayment] getRefundInfo")
        return RepaymentNetwork.refundInfo(account)
    }

    /**
     * Turns the listener callback into a suspend call that resumes only while the coroutine is
     * still active. A null product list gives null, and a later product with the same `marketPid`
     * replaces an earlier one.
     */
    private suspend fun iapV4getProductInfo() : HashMap<String, IAPV4Product>? = suspendCancellableCoroutine { continuation->
        d("[Repayment] iapV4getProductInfo")
        IAPV4.getProductInfo(object : IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                d("[Repayment] iapV4getProductInfo result: ${result}")

                val pMap = iapV4ProductList?.run {
                    hashMapOf<String, IAPV4Product>().also { map->
                        onEach { product-> map.put(product.marketPid, product) }
                    }
                }

                if(continuation.isActive) {
                    continuation.resume(pMap)
                }
            }
        })
    }

    /**
     * Resumes with the connected market types, or with null when the callback gives none.
     */
    private suspend fun iapV4marketConnect() : ArrayList<IAPV4Type>? = suspendCancellableCoroutine { continuation->
        d("[Repayment] iapV4marketConnect")
        IAPV4.marketConnect(object: IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?) {
                d("[Repayment] iapV4marketConnect result: ${result}")

                if(continuation.isActive) {
                    continuation.resume(iapV4TypeList)
                }
            }
        })
    }

    /**
     * Selects the item's market before `voidPurchase`, passing its quantity and refund index, and
     * returns the result with the receipt, which may be null.
     */
    private suspend fun iapV4voidPurchase(item: RepaymentItem) : Pair<ResultAPI, IAPV4Receipt?> = suspendCancellableCoroutine { continuation->
        d("[Repayment] iapV4voidPurchase: ${item.marketPid}")
        IAPV4.setMarketSelection(IAPV4Type.findValue(item.marketId))
        IAPV4.voidPurchase(item.marketPid, null, item.quantity, item.refundIndex, object:
            IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) {
                d("[Repayment] iapV4voidPurchase result: ${result}")
                if(continuation.isActive) { continuation.resume(Pair(result,iapV4Receipt)) }
            }
        })
    }

    /**
     * Restores for whichever market is currently selected, so callers must select the market
     * first.
     */
    private suspend fun iapV4voidRestore() : ArrayList<IAPV4Receipt>? = suspendCancellableCoroutine { continuation->
        d("[Repayment] iapV4voidRestore")
        IAPV4.restore(object: IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) {
                d("[Repayment] iapV4voidRestore result: ${result}")
                if(continuation.isActive) { continuation.resume(iapv4ReceiptList) }
            }
        })
    }

    /**
     * The finish result is only logged; nothing waits for it.
     */
    private fun iapV4voidTransactionFinish(marketPid: String) {
        d("[Repayment] iapV4voidTransactionFinish: ${marketPid}")
        IAPV4.transactionFinish(marketPid, object : IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                d("[Repayment] iapV4voidTransactionFinish result: ${result}")
            }
        })
    }

    /**
     * A failed refund-info response does nothing and is not retried. The source is rebuilt from
     * `productMap.keys`, so markets without product info are left out, and the new source is
     * merged into the existing one rather than replacing it.
     */
    private suspend fun refresh() {
        d("[Repayment] refresh")

        getRefundInfo().takeIf{ it.isSuccess }?.let { refundInfoResponse->
            val repaymentSource = createSource(productMap.keys, refundInfoResponse)
            repaymentSource?.let { dataSource.mergeTo(it) }

            restoreRepayment()
            repaymentUi.refresh()
        }
    }

    /**
     * A non-Require item only triggers a refresh. Otherwise the purchase is voided, a returned
     * receipt is verified against this item, and a refresh follows whether or not the purchase
     * succeeded.
     */
    private fun repayment(item: RepaymentItem) {
        d("[Repayment] repayment")
        CoroutineScope(Dispatchers.Default).launch {
            if(item.state != RepaymentState.Require) {
                refresh()
                return@launch
            }

            val result = iapV4voidPurchase(item)
            val resultAPI = result.first
            if(resultAPI.isSuccess()) {
                result.second?.let { iapV4Receipt-> verifyRepayment(iapV4Receipt, item) }
            } else {
                resultAPI.errorCode
            }

            refresh()
        }
    }

    /**
     * Receipts are verified without an item, so each is matched to a Require item by its product's
     * `marketPid`.
     */
    private suspend fun restoreRepayment() {
        d("[Repayment] restoreRepayment")
        productMap.keys.onEach { marketId->
            IAPV4.setMarketSelection(IAPV4Type.findValue(marketId))
            iapV4voidRestore()?.let { iapv4RestoreList->
                iapv4RestoreList.onEach { iapv4Restore-> verifyRepayment(iapv4Restore) }
            }
        }
    }

    private suspend fun verifyRepayment(receipt: IAPV4Receipt, item: RepaymentItem? = null) {
        d("[Repayment] verifyRepayment")

        // The given item is looked up first; only when that finds nothing is a Require item
        // matched by the receipt's `marketPid`.
        val targetItem = dataSource.getItem(item) ?: dataSource.getRequireItem(receipt.product.marketPid)

        if(targetItem == null) {
            w("[Repayment] verifyRepayment - not found item : ${receipt}")
            return
        }

        val iapV4VerifyResponse = RepaymentNetwork.verifyRepayment(account, targetItem, receipt)

        // On success the item becomes Complete and its transaction is finished. For the two listed
        // codes only the transaction is finished and the state stays as it was. Any other result
        // marks the item Impossible and leaves the transaction open.
        when {
            iapV4VerifyResponse.isSuccess -> {
                d("[Repayment] verifyRepayment - complete : ${targetItem}")
                dataSource.changeItemState(targetItem, RepaymentState.Complete)
                iapV4voidTransactionFinish(targetItem.marketPid)
            }
            // These result codes keep the item payable; only the transaction is finished
            (iapV4VerifyResponse.iapV4VerifyResult == 2000000) || (iapV4VerifyResponse.iapV4VerifyResult == 1000531) -> {
                d("[Repayment] verifyRepayment - Require(${iapV4VerifyResponse.iapV4VerifyResult}) : ${targetItem}")
                iapV4voidTransactionFinish(targetItem.marketPid)
            }
            else -> {
                w("[Repayment] verifyRepayment - impossible : ${targetItem}")
                dataSource.changeItemState(targetItem, RepaymentState.Impossible)
            }
        }
    }

    /**
     * Has three outcomes: start the game when setup found nothing to repay, open the UI when setup
     * is done, or store the callback until setup finishes.
     */
    fun show(startGameListener: () -> Unit) {
        i("[Repayment] show")
        if(init && !isRequireRepayment) {
            // With nothing to repay, the game starts directly on the main thread.
            Handler(Looper.getMainLooper()).post { startGameListener() }
            return
        }
        if(init) {
            // Clearing the stored callback keeps the setup coroutine from calling `show` again
            // with it.
            showListener = null
            repaymentUi.show(object: RepaymentListener {
                override fun onInquiry(url: String) {
                    i("[Repayment] onInquiry")
                    // A blank URL is ignored. The view intent gets `FLAG_ACTIVITY_NEW_TASK`, and a
                    // failure to start it only prints the stack trace.
                    if(url.isNotBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivityCatching(intent) { e->
                            e.printStackTrace()
                        }
                    }
                }

                override fun onRepayment(item: RepaymentItem) {
                    i("[Repayment] onRepayment")

                    // When the UI has its own activity, it becomes the recent activity and
                    // receives the lifecycle forwarder while the purchase runs.
                    repaymentUi.launchActivity?.let {
                        HiveActivity.recentActivity = it
                        repaymentUi.activityLifecycle = repaymentUiActivityLifecycle
                    }

                    repayment(item)
                }

                override fun onStartGame() {
                    i("[Repayment] onStartGame")
                    // The game starts only when every item is complete; otherwise the tap does
                    // nothing.
                    if (dataSource.isFullComplete) {
                        i("[Repayment] onStartGame - Full Completed")

                        HiveActivity.recentActivity = activity
                        repaymentUi.activityLifecycle = null

                        Handler(Looper.getMainLooper()).post { startGameListener() }
                    }
                }

                override fun onDestroy() {
                    e("[Repayment] onDestroy")
                    HiveActivity.recentActivity = activity

                    // Re-posting `show` reopens the repayment UI, because setup is done and
                    // repayment is still required, until the player can start the game.
                    Handler(Looper.getMainLooper()).apply {
                        post { show(startGameListener) }
                    }
                }

                override fun onRefresh() {
                    i("[Repayment] onRefresh")
                    // Refresh runs off the main thread because it makes network and store calls.
                    CoroutineScope(Dispatchers.Default).launch {
                        refresh()
                    }
                }
            })
        } else {
            // If `show` is called again before setup ends, the later callback replaces the earlier
            // one.
            showListener = startGameListener
        }
    }
}
