/*
 * Provides the shared base for market-specific in-app purchase adapters. Subclasses must implement
 * connect, product info, purchase, transaction finish and restore. Every other operation defaults
 * to logging a warning and answering its listener with a -2 IAPV4NotSupportedMarket result. The
 * class also caches server-returned products, keyed by market pid, in separate consumable and
 * subscription maps. The two protected helpers fill these maps after a successful network product
 * request, so getProductInfo(marketPid) returns null until one of them has succeeded.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.iapv4.IapV4Impl.IAPV4Market
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal abstract class BaseMarketAPI {
    /**
     * Reading market before a subclass or caller assigns it throws
     * UninitializedPropertyAccessException, so isMarketValueInitialized lets callers check first.
     */
    lateinit var market: IAPV4Market
    val isMarketValueInitialized get() = this::market.isInitialized
    /**
     * This class only ever clears the flag, in onDestroy.
     */
    var isInitialized: Boolean = false

    abstract fun marketConnect(listener: IAPV4MarketInfoListener)
    /**
     * Markets without a selection screen answer immediately on the caller's thread with a null
     * market info.
     */
    open fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    abstract fun getProductInfo(listener: IAPV4ProductInfoListener)
    open fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getMarketProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    abstract fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4PurchaseListener)
    open fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscription")
        listener.onIAPV4Purchase(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    abstract fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener)
    /**
     * The default returns one not-supported result per pid, in input order, so results and pids
     * line up by index. For example, 3 pids give 3 results. An empty pid list still gets a single
     * result, so the listener never receives an empty result list.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")
        val list = ArrayList<ResultAPI>()
        if (marketPidList.isEmpty()) {
            list.add(
                ResultAPI(
                    -2,
                    ResultAPI.Code.IAPV4NotSupportedMarket,
                    "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                )
            )
        } else {
            for (i in marketPidList.indices) {
                list.add(
                    ResultAPI(
                        -2,
                        ResultAPI.Code.IAPV4NotSupportedMarket,
                        "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
                    )
                )
            }
        }
        listener.onIAPV4TransactionMultiFinish(list, marketPidList)
    }

    abstract fun restore(listener: IAPV4RestoreListener)

    open fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        listener.onIAPV4Restore(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null
        )
    }

    /**
     * The balance is reported as 0 together with the not-supported result.
     */
    open fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    open fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    open fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(
            ResultAPI(
                -2,
                ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), 0
        )
    }

    /**
     * When no callback is passed, nothing is reported back.
     */
    open fun showInAppMessages(type: Int, callback: ((Int) -> Unit)? = null) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showInAppMessages")
        // -96: in-app messages not supported by this market
        callback?.invoke(-96)
    }

    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    /**
     * Overrides that do not call super leave isInitialized unchanged.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * This is a property holding one lambda instance, so every read returns the same function
     * object. It forwards the interwork URI to HiveLifecycle.
     */
    val interworkIapUpdatedListener: () -> Unit = {
        HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
    }

    open fun getMarketUserId(): String? = null

    /**
     * Each map stays null until the first successful product request. Every later success replaces
     * the whole map rather than merging into it.
     */
    private var consumableProductList: HashMap<String, IAPV4Product>? = null
    private var subscriptionProductList: HashMap<String, IAPV4Product>? = null

    /**
     * Returns false both while the map is null and when the server returned no products.
     */
    val isGetConsumableProductList
        get() = consumableProductList?.isNotEmpty() ?: false

    val isGetSubscriptionProductList
        get() = subscriptionProductList?.isNotEmpty() ?: false

    /**
     * Looks in the consumable map first, then the subscription map. A pid present in both yields
     * the consumable entry.
     */
    fun getProductInfo(marketPid: String): IAPV4Product? {
        LoggerImpl.d("[HiveIAP] getProductInfo (marketPid) :$marketPid")

        if (!isGetConsumableProductList && !isGetSubscriptionProductList) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }

        val product1: IAPV4Product? = if (isGetConsumableProductList) consumableProductList?.get(marketPid) else null

        if (product1 != null) {
            return product1
        } else {
            val product2: IAPV4Product? = if (isGetSubscriptionProductList) subscriptionProductList?.get(marketPid) else null
            if (product2 != null) {
                return product2
            }
        }
        // This is reached when at least one list is loaded but neither map holds the pid. It logs
        // the same text as the no-list case.
        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    // subLogTag is only used in log and error messages
    protected fun <T : MarketProduct> internalProductInfo(subLogTag : String, baseStoreProducts: ArrayList<T>?, listener: IAPV4ProductInfoListener) {
        // Serializes each store product under KEY_market_product_list and sends it as a
        // "consumable" product request. On success it caches the returned products and fetches the
        // balance before answering the listener.
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")

        // Every listener call in this method, including the JSON error path, is posted to the main
        // looper. This keeps delivery off whatever thread the network callback uses.
        val handler = Handler(Looper.getMainLooper())
        val param = JSONObject()
        val marketProductList = JSONArray()

        try {
            // A null product list still sends an empty array rather than skipping the request.
            baseStoreProducts?.forEach {
                marketProductList.put(it.toJSONObject())
            }
            param.put(HiveKeys.KEY_market_product_list, marketProductList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            handler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4ProductInfoJsonException,
                        "[HiveIAP] $subLogTag productInfo Error : $e"
                    ), null, 0
                )
            }
            // Returning here ensures no network request is made after a serialization failure, and
            // the listener is answered only once.
            return
        }

        IapV4Network.product("consumable", param) { resultAPI, protocol, subProductList ->
            run {
                LoggerImpl.d("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
                // Success needs both a successful protocol response and a non-null list. Otherwise
                // the listener gets the network result with a null list and a balance of 0.
                if (protocol.response.isSuccess && subProductList != null) {
                    LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")
                    val productList = HashMap<String, IAPV4Product>()
                    for (p in subProductList) {
                        // Attaches the JSON of the first store product with the same pid. A server
                        // product with no store match gets an empty string.
                        val json = baseStoreProducts?.firstOrNull { it.marketPid == p.marketPid }?.toJSONObject()?.toString() ?: ""
                        p.originalMarketJson = json
                        productList[p.marketPid] = p
                    }
                    // Assigning a fresh map drops any products cached by an earlier call.
                    consumableProductList = productList

                    // The balance call's own result is not checked. The listener receives the
                    // product request's result and the returned list, plus whatever balance is
                    // reported.
                    IapV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                        override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                            handler.post {
                                listener.onIAPV4ProductInfo(resultAPI, subProductList, balance)
                            }
                        }
                    })
                } else {
                    LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                    handler.post {
                        listener.onIAPV4ProductInfo(resultAPI, null, 0)
                    }
                }
            }
        }
    }
    /**
     * Mirrors internalProductInfo, but sends the request as "subscription" and caches into
     * subscriptionProductList instead of the consumable map.
     */
    protected fun <T : MarketProduct> internalSubscriptionProductInfo(subLogTag : String, baseStoreProducts: ArrayList<T>?, listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag productInfo")
        val handler = Handler(Looper.getMainLooper())
        val param = JSONObject()
        val marketProductList = JSONArray()

        try {
            baseStoreProducts?.forEach {
                marketProductList.put(it.toJSONObject())
            }
            param.put(HiveKeys.KEY_market_product_list, marketProductList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            handler.post {
                listener.onIAPV4ProductInfo(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4ProductInfoJsonException,
                        "[HiveIAP] $subLogTag productInfo Error : $e"
                    ), null, 0
                )
            }
            return
        }

        // The request type string is the only difference in what is sent to the server compared
        // with the consumable helper.
        IapV4Network.product("subscription", param) { resultAPI, protocol, subProductList ->
            run {
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
                if (protocol.response.isSuccess && subProductList != null) {
                    LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")

                    val productList = HashMap<String, IAPV4Product>()
                    for (p in subProductList) {
                        val json = baseStoreProducts?.firstOrNull { it.marketPid == p.marketPid }?.toJSONObject()?.toString() ?: ""
                        p.originalMarketJson = json
                        productList[p.marketPid] = p
                    }
                    // Only the subscription cache is replaced, so consumable lookups through
                    // getProductInfo(marketPid) are unaffected.
                    subscriptionProductList = productList

                    // As in the consumable path, the product callback waits for the balance
                    // request. It is posted to the main looper only after that request answers.
                    IapV4Impl.getBalanceInfo(object : IAPV4BalanceInfoListener {
                        override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                            handler.post {
                                listener.onIAPV4ProductInfo(resultAPI, subProductList, balance)
                            }
                        }
                    })
                } else {
                    LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                    handler.post {
                        listener.onIAPV4ProductInfo(resultAPI, null, 0)
                    }
                }
            }
        }
    }
}
