/*
 * Runs in-app purchasing as one shared object that sends each public call to a store module, kept
 * in a SparseArray keyed by market id, with selectedMarket naming the active one. marketConnect
 * fetches the app's market list from the IAP server and connects each listed store module.
 * MarketConnectResponseListener then gathers their answers to set isInitialized and, where it can,
 * selectedMarket. A purchase runs as a chain on a background coroutine: the sign-in id, a
 * pre-purchase server request, then the store purchase, with pending purchases kept in the
 * persisted TransactionInfo list. Finished purchases, restores and transaction finishes go through
 * sendPurchaseLog before the caller's listener runs on the main thread. Most calls need SDK setup,
 * a finished marketConnect and a sign-in, in that order, which checkParams checks.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.galvivo.Analytics.AnalyticsRevenue
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4BalanceInfoListener
import com.galvivo.IAPV4.IAPV4CheckPromotePurchaseListener
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.iapv4.IapV4Network.REQUEST_NETWORK_API
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleName
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.Serializable
import java.text.NumberFormat
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Because this is an object, all state below is shared by every caller for the life of the
 * process. Only onDestroy clears the selection and the init flag, and only the reset hook clears
 * stored transactions and queued logs.
 */
internal object IapV4Impl : HiveIapV4 {

    /**
     * Parsed form of one entry in the server's market list. The constructor throws JSONException
     * when the text is blank, when market_id is missing or not an int, or when both pid lists are
     * empty or absent. For example, {"market_id": 1, "market_pid_list": []} with no
     * market_subs_pid_list fails the last check.
     */
    class IAPV4Market @Throws(JSONException::class) constructor(jsonMarketInfo: String) {
        var iapType: IAPV4Type
        var marketAppId: String
        /**
         * Defaults to 0 when the key is absent. A ONESTORE entry with level 4 is served by the
         * OneStore V4 module in marketConnect instead of the plain ONESTORE module.
         */
        var receiptLevel: Int
        var marketPidList: ArrayList<String>
        var marketSubscriptionPidList: ArrayList<String> = ArrayList()
        /**
         * The constructor never fills this; it starts empty and shows up in toJson.
         */
        var licenseKey = ""
        /**
         * Keeps the raw server text so toJson and the debug log can show the entry as it was
         * received.
         */
        var originalJson: String

        init {
            if (jsonMarketInfo.isBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            originalJson = jsonMarketInfo
            val jsonObject = JSONObject(originalJson)

            // getInt throws when market_id is absent, unlike the opt calls below, so an entry
            // without an id never becomes a market.
            iapType = IAPV4Type.findValue(jsonObject.getInt("market_id"))
            marketAppId = jsonObject.optString("market_app_id")
            receiptLevel = jsonObject.optInt("receipt_level", 0)
            // A missing array gives an empty list rather than an error; the two lists are only
            // rejected together, below.
            marketPidList = createMarketPidList(jsonObject.optJSONArray("market_pid_list"))
            marketSubscriptionPidList =
                createMarketPidList(jsonObject.optJSONArray("market_subs_pid_list"))

            // At least one of the two lists must have an entry, so a market with only
            // subscriptions still passes.
            if (marketPidList.isEmpty() && marketSubscriptionPidList.isEmpty())
                throw JSONException("Invalid market pid list")
        }

        /**
         * Copies the array element by element into a list sized to its length. A null array gives
         * an empty list. A getString failure on an element propagates out of the constructor.
         */
        @Throws(JSONException::class)
        private fun createMarketPidList(array: JSONArray?): ArrayList<String> {
            if (array == null) return ArrayList()

            val length = array.length()
            val list: ArrayList<String> = ArrayList(length)
            for (i in 0 until length) {
                list.add(array.getString(i))
            }

            return list
        }

        /**
         * Builds a debug view with camelCase keys, which differ from the server's snake_case keys,
         * so its output cannot be fed back into the constructor. A JSONException from put is
         * swallowed and the partly filled object is returned.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("marketId", iapType)
                json.put("marketAppId", marketAppId)
                json.put("marketPidList", marketPidList)
                json.put("marketSubscriptionPidList", marketSubscriptionPidList)
                json.put("originalJson", originalJson)
                json.put("licenseKey", licenseKey)
                json.put("receiptLevel", receiptLevel)
            } catch (e: JSONException) {
                //pass
            }
            return json
        }

        /**
         * Used by marketConnect's debug logging; wraps toJson with a label and a trailing newline.
         */
        override fun toString(): String {
            val sb = StringBuffer()
            sb.append("IAPMarket ").append(toJson().toString()).append("\n")
            return sb.toString()
        }
    }

    /**
     * Guard flag for the market-selection page. showMarketSelection sets it before the page opens
     * and the page's callback clears it, so a second request in between gets
     * IAPV4InProgressMarketSelect.
     */
    @JvmField
    var isShowPayment = false

    /**
     * Becomes true only when MarketConnectResponseListener sees at least one market connect.
     * checkParams rejects calls with -8 while it is false. onDestroy, a failed server request and
     * an empty market list all set it back to false.
     */
    @JvmField
    var isInitialized = false

    /**
     * One-shot store for a promoted pid. setPromotePurchaseMarketPid sets it, and
     * checkPromotePurchase hands it out once and then clears it.
     */
    private var promotePurchaseMarketPid: String? = null

    // 선택된 마켓
    var selectedMarket = 0

    // marketConnect() 로 획득한 마켓들
    @JvmField
    var markets: SparseArray<BaseMarketAPI> = SparseArray()

    /**
     * True while the IapV4Network.market request is outstanding, so a second marketConnect in that
     * window fails with -3 instead of sending another request. It is cleared as soon as the server
     * answers, before the store modules have finished connecting.
     */
    private var isMarketConnecting = false
    /**
     * Holds the selection page URL from the market list response. When it is blank,
     * showMarketSelection can only auto-select the current market or fail.
     */
    private var marketSelectUrl: String? = null

    private var isPause = false

    /**
     * Puts NotSupportMarket under every IAPV4Type value, so markets[id] returns an object for any
     * known id. Callers such as getBalanceInfo, restore and showCharge index it without a null
     * check. marketConnect later replaces entries with real store modules.
     */
    init {
        LoggerImpl.d("[HiveIAP] create HiveIAP")
        for (m in IAPV4Type.values()) {
            markets.put(m.value, NotSupportMarket)
        }

        // Host activity callbacks are forwarded to the methods below, which pass them on to the
        // entries of markets.
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onResume(activity: Activity) {
                this@IapV4Impl.onResume(activity)
            }

            override fun onPause(activity: Activity) {
                this@IapV4Impl.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                this@IapV4Impl.onDestroy(activity)
            }

            override fun onStart(activity: Activity) {
                this@IapV4Impl.onStart(activity)
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                this@IapV4Impl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })

        // An SDK reset drops the persisted pending transactions and the queued purchase logs.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onReset() {
                TransactionInfo.reset()
                IapV4LogSender.reset()
            }
        })
    }

    /**
     * Shared precondition check that returns success or the first failure found, in this order:
     * SDK set up (-7), marketConnect finished (-8), signed in with a vid or uid (-9), and, when a
     * market is selected, that market connected (-8). A selectedMarket of 0 passes here, so every
     * caller checks it again itself before using markets.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.d("[HiveIAP] checkParams: $apiName")

        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.e("[HiveIAP] $apiName need auth initialize")
            return ResultAPI(
                -7, ResultAPI.Code.IAPV4NotInitialize,
                "[HiveIAP] $apiName need auth initialize"
            )
        }

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] $apiName need market initialize")
            return ResultAPI(
                -8, ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] $apiName need market initialize"
            )
        }

        // vid 와 uid 가 모두 없으면 로그인이 필요하다.
        val account = HiveLifecycle.getAccount()
        // Either id alone is enough to pass; only an account with both blank is rejected.
        if (account.vid.isNullOrBlank() && account.uid.isNullOrBlank()) {
            Logger.e("[HiveIAP] $apiName need login")
            return ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] $apiName need login")
        }

        val selectedMarketId = selectedMarket
        // markets.get gives null for an id that is not a registered key, which is treated the same
        // as a market that has not connected.
        if (selectedMarketId != 0) {
            val market = markets.get(selectedMarketId)
            if (market == null || !market.isInitialized) {
                LoggerImpl.e("[HiveIAP] $apiName need market initialize")
                return ResultAPI(
                    -8, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] $apiName need market initialize"
                )
            }
        }

        return ResultAPI(0, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Returns the account's accountUuid unchanged. Only the dL log line includes the uuid; the dR
     * line leaves it out.
     */
    private fun getObfuscatedAccountId(account: HiveLifecycle.HiveAccount): String? {
        val accountUuid = account.accountUuid
        LoggerImpl.dL("[HiveIAP] getObfuscatedAccountId: $accountUuid")
        LoggerImpl.dR("[HiveIAP] getObfuscatedAccountId")
        return accountUuid
    }

    /**
     * Turns a receipt into an AnalyticsRevenue event, or returns null when no market is selected.
     * Example: price 2.5 and currency USD in an English locale give amountMicros 2500000, price
     * "2.5" and formattedString "USD 2.5". amountMicros is cut toward zero by toLong, and price
     * follows the device locale's NumberFormat, so the separators change with the locale.
     */
    internal fun createAnalyticsRevenue(receipt: IAPV4Receipt): AnalyticsRevenue? {
        if (selectedMarket == 0) {
            LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
            return null
        }

        val eventRevenue = AnalyticsRevenue()
        eventRevenue.amountMicros = (receipt.product.price * 1000000).toLong()
        eventRevenue.currency = receipt.product.currency
        eventRevenue.description = receipt.product.description
        eventRevenue.price = NumberFormat.getInstance().format(receipt.product.price)
        eventRevenue.formattedString =
            java.lang.String.format("%s %s", eventRevenue.currency, eventRevenue.price)
        eventRevenue.itemCount = receipt.quantity
        eventRevenue.pid = receipt.product.marketPid
        eventRevenue.title = receipt.product.title
        eventRevenue.refId = receipt.uniqueId
        eventRevenue.productType = receipt.product.productType

        return eventRevenue
    }

    /**
     * Reports the promoted pid only once. After a successful report the pid is cleared, so a
     * second call without a new setPromotePurchaseMarketPid answers with code 10
     * IAPV4PromoteMarketPidEmpty.
     */
    override fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.d("[HiveIAP] checkPromotePurchase")

        val resultAPI = checkParams("checkPromotePurchase", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4CheckPromotePurchase(
                resultAPI, null
            )

            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ), null
            )
            return
        }

        if (promotePurchaseMarketPid.isNullOrBlank()) {
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(
                    10,  ResultAPI.Code.IAPV4PromoteMarketPidEmpty,
                    "[HIVEIAP] Promote purchase MarketPid is empty or null"
                ), null
            )
        } else {
            listener.onIAPV4CheckPromotePurchase(
                ResultAPI(), promotePurchaseMarketPid
            )
            promotePurchaseMarketPid = null
        }
    }

    override fun getAccountUuid() = getObfuscatedAccountId(HiveLifecycle.getAccount())

    /**
     * Checks the same preconditions as the other calls, then leaves the balance query and the
     * listener call to the selected market module. Every failure found here answers with a balance
     * of 0.
     */
    override fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")
        val resultAPI = checkParams("balance", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }

        val id = selectedMarket
        if (id == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    -8, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] getBalanceInfo need initialize, getProductInfo or showPayment API"
                ), 0
            )
            return
        }

        // The entry exists for any IAPV4Type id because init filled every one.
        markets.get(id).getBalanceInfo(listener)
    }

    /**
     * Answers at once, on the caller's thread, with -2 IAPV4NotSupportedMarket and no products,
     * whatever pid list is passed.
     */
    override fun getMarketProductInfo(
        marketPidList: ArrayList<String>?,
        listener: IAPV4ProductInfoListener
    ) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getMarketProductInfo")
        listener.onIAPV4ProductInfo(
            ResultAPI(
                -2, ResultAPI.Code.IAPV4NotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            ), null, 0
        )
    }

    override fun getMarketSDKVersion(type: IAPV4Type, sdkType: String?): String {
        return "not imported"
    }

    /**
     * Runs on a Default-dispatcher coroutine and, through requestInAppItemSku, waits for
     * getProductInfoBody to connect and pick a market if needed and then report products. The
     * answer is re-posted to the main thread. Products are passed on only when the result is a
     * success and the list is non-empty; otherwise the listener gets the result with null.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getProductInfo")
        val handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.Default).launch {
            val result = requestInAppItemSku()

            if (result != null) {
                val arrayListProductInfo: ArrayList<ProductInfo> =
                    ArrayList(result.productInfoList.size)

                result.productInfoList.forEach {
                    val productItem = it
                    // A null marketPid becomes an empty string. These are the same product objects
                    // the market reported, changed in place, not copies.
                    productItem.marketPid = it.marketPid ?: ""
                    productItem.price = it.price
                    arrayListProductInfo.add(productItem)
                }

                handler.post(Runnable {
                    if (result.result.isSuccess && arrayListProductInfo.isNotEmpty()) {
                        listener.onIAPV4ProductInfo(result.result, arrayListProductInfo, 0)
                    } else {
                        listener.onIAPV4ProductInfo(result.result, null, 0)
                    }
                })
            } else {
                handler.post(Runnable {
                    listener.onIAPV4ProductInfo(
                        ResultAPI(
                            -1, ResultAPI.Code.IAPV4ProductInfoRequestNull,
                            "requestInAppItemSku() result null"
                        ), null, 0
                    )
                })
            }
        }
    }

    /**
     * Follows the flow of getProductInfo but for subscription products. One difference: a success
     * with an empty list is passed on as an empty list, not as null.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo")
        val handler = Handler(Looper.getMainLooper())
        CoroutineScope(Dispatchers.Default).launch {
            val result = requestInAppSubscriptionItemSku()

            if (result != null) {
                val arrayListProductInfo: ArrayList<ProductInfo>? =
                    result.productInfoList.map {
                        // apply changes the market's own product objects in place, so the new
                        // ArrayList built below holds those same instances.
                        it.apply {
                            marketPid = it.marketPid ?: ""
                            price = it.price
                        }
                    }.let {
                        ArrayList(it)
                    }

                arrayListProductInfo?.let {
                    handler.post(Runnable {
                        if (result.result.isSuccess) {
                            listener.onIAPV4ProductInfo(result.result, arrayListProductInfo, 0)
                        } else {
                            listener.onIAPV4ProductInfo(result.result, null, 0)
                        }
                    })
                } ?: run {
                    handler.post(Runnable {
                        listener.onIAPV4ProductInfo(result.result, null, 0)
                    })
                }
            } else {
                handler.post(Runnable {
                    listener.onIAPV4ProductInfo(
                        ResultAPI(
                            -1, ResultAPI.Code.IAPV4ProductInfoRequestNull,
                            "requestInAppItemSku() result null"
                        ), null, 0
                    )
                })
            }
        }
    }

    /**
     * Reports this module's version under the hive_Iapv4 check name.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map[ModuleCheckName.hive_Iapv4] = "26.4.0"
        return map
    }

    /**
     * Asks the IAP server for all of the app's markets and connects each one through its store
     * module. Early failures (SDK not set up, a connect already running) are posted to the main
     * thread rather than called directly, so the listener never runs inside this call. For a
     * non-empty list, the final answer comes from MarketConnectResponseListener once every market
     * has reported.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")

        val handler = Handler(Looper.getMainLooper())

        if (!HiveLifecycle.isSdkSetup()) {
            isInitialized = false
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        -7, ResultAPI.Code.IAPV4NotInitialize,
                        "[HiveIAP] initialize : need auth initialize"
                    ), null
                )
            }
            return
        }

        if (isMarketConnecting) {
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : Already market connect in progress")
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        -3,  ResultAPI.Code.IAPV4InProgressMarketConnect,
                        "[HiveIAP] initialize : Already market connect in progress"
                    ), null
                )
            }
            return
        }
        // Set before the request goes out and cleared first thing in the response callback.
        isMarketConnecting = true

        // The callback receives the server result, the request object whose response decides
        // success, the parsed market list and the selection page URL.
        IapV4Network.market("all") { marketResultApi, requestMarketApi, data, input2 ->
            LoggerImpl.d("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
            isMarketConnecting = false

            if (requestMarketApi.response.isSuccess && data != null) {
                // With exactly one market, that market is selected at once and the stored property
                // is not consulted.
                if (data.size == 1) {
                    LoggerImpl.i("[HiveIAP] Market list length: ${data.size}")
                    selectedMarket = data[0].iapType.value
                } else {
                    // With several markets, a stored iapv4.selected_market value chooses one if it
                    // names a returned market; a blank or non-numeric value counts as 0. Example:
                    // property 3 with returned ids 1 and 3 selects 3, while property 3 with ids 1
                    // and 2 ends at 0 and leaves the choice to showMarketSelection. An empty list
                    // skips the loop and keeps whatever selection was there before.
                    val selectedMarketValueStr = Property.INSTANCE.getValue("iapv4.selected_market")
                    val selectedMarketValue = if (selectedMarketValueStr.isNullOrBlank()) {
                        0
                    } else {
                        runCatching {
                            Integer.parseInt(selectedMarketValueStr)
                        }.getOrDefault(0)
                    }

                    for (market in data) {
                        if (market.iapType.value == selectedMarketValue) {
                            selectedMarket = selectedMarketValue
                            LoggerImpl.d("[HiveIAP] match with selected market property.")
                            break
                        }
                        // Reset on each non-matching entry so a miss ends at 0 rather than at an
                        // old id. A match breaks out of the loop before the next reset.
                        selectedMarket = 0
                    }

                    if (selectedMarket == 0) {
                        LoggerImpl.d(
                            "[HiveIAP] mismatch between response market ids and selected market property."
                        )
                    }
                }

                LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")

                marketSelectUrl = input2
                LoggerImpl.d("[HiveIAP] marketSelectUrl: $marketSelectUrl")
                // One aggregator serves all markets of this response and counts answers against
                // data.size, so each market must report to it exactly once for the final answer to
                // be sent.
                val innerListener = MarketConnectResponseListener(listener, data, handler)
                if (data.isEmpty()) {
                    isInitialized = false
                    handler.post {
                        LoggerImpl.e(
                            "[HiveIAP] initialize : No response market data in IAP Server."
                        )
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                -8,  ResultAPI.Code.IAPV4FailMarketConnect,
                                "[HiveIAP] initialize : No response market data in IAP Server."
                            ), null
                        )
                    }
                } else {
                    for (market in data) {
                        LoggerImpl.dL(
                            "[HiveIAP] Market: " + market.toString()
                        )
                        LoggerImpl.dR(
                            "[HiveIAP] Market: " + market.iapType
                        )
                        // A ONESTORE entry with receiptLevel 4 uses the OneStore V4 module. Every
                        // other entry uses the module registered for its type, and a type with no
                        // registered module gives null.
                        val marketAPI: BaseMarketAPI? =
                            if (market.iapType == IAPV4Type.ONESTORE && market.receiptLevel == 4) {
                                IapV4Module.getMarket(HiveModuleName.IapV4_Market_OneStoreV4)?.marketModuleInstance
                            } else {
                                IapV4Module.getMarket(market.iapType)?.marketModuleInstance
                            }


                        if (marketAPI != null) {
                            // The store module receives its server entry before it connects, and
                            // it replaces the NotSupportMarket placeholder under its id.
                            marketAPI.market = market
                            markets.put(market.iapType.value, marketAPI)
                            marketAPI.marketConnect(innerListener)
                        } else {
                            LoggerImpl.e(
                                "[HiveIAP] initialize " + market.iapType.displayName + " : no library corresponding to the market data received."
                            )
                            // With no module, the id keeps a NotSupportMarket entry and the
                            // aggregator is told directly with -13 CommonLibraryMissing. That way
                            // the count of answers still reaches data.size and the overall result
                            // is still sent.
                            markets.put(market.iapType.value, NotSupportMarket)

                            val missingMarkets = ArrayList<IAPV4Type>()
                            missingMarkets.add(market.iapType)

                            innerListener.onIAPV4MarketInfo(
                                ResultAPI(
                                    -13,
                                    ResultAPI.Code.CommonLibraryMissing,
                                    "[HiveIAP] " + market.iapType.displayName + " library missing."
                                ), missingMarkets
                            )
                        }
                    }
                }
            } else {
                // A failed request or a missing list leaves the module uninitialized and passes
                // the server's ResultAPI to the caller unchanged.
                isInitialized = false
                handler.post {
                    LoggerImpl.w(
                        "[HiveIAP] onMarketListener: ResponseMarket instance error $marketResultApi"
                    )
                    listener.onIAPV4MarketInfo(marketResultApi, null)
                }
            }
        }
    }

    /**
     * Forwards the result to every entry of markets, placeholders included, without filtering by
     * request code.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveIAP] onActivityResult")
        val length = markets.size()
        for (i in 0 until length) {
            val key = markets.keyAt(i)
            markets[key]?.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    /**
     * Tells every market, then clears selectedMarket and isInitialized. After the host activity is
     * destroyed, calls that go through checkParams fail with -8 until marketConnect runs again.
     */
    fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")
        val length = markets.size()
        for (i in 0 until length) {
            val key = markets.keyAt(i)
            markets[key]?.onDestroy(activity)
        }

        selectedMarket = 0
        isInitialized = false
    }

    /**
     * Pause and resume reach the markets only after a successful connect; before that only the
     * flag changes.
     */
    fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] pause")

            val length = markets.size()
            for (i in 0 until length) {
                val key = markets.keyAt(i)
                markets[key]?.onPause(activity)
            }
        }
    }

    /**
     * Common exit for every purchase path. A success with a receipt is first sent to the server
     * log through sendPurchaseLog, and the listener runs on the main thread only after the log
     * step calls back. Any other outcome reaches the listener on the main thread at once. If the
     * listener is then an InnerPurchaseListener carrying a pid, a PURCHASE_CANCELED analytics
     * event is also built from the selected market's cached product info.
     */
    fun onPurchaseFinish(
        result: ResultAPI,
        receipt: IAPV4Receipt?,
        listener: IAPV4PurchaseListener?
    ) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: $receipt")
        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \nResultAPI: $result\nIAPV4Receipt: ")
        if (result.isSuccess && receipt != null) {
            val list = receipt
            sendPurchaseLog(
                result,
                false,
                REQUEST_NETWORK_API.REQUEST_PURCHASE,
                arrayOf(list)
            ) {
                Handler(Looper.getMainLooper()).post {
                    listener?.onIAPV4Purchase(result, receipt)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                listener?.onIAPV4Purchase(result, receipt)
            }

            //구매 취소 같은 경우 productInfo 를 통해 product 정보를 획득해서 statistics를 남긴다.
            if (listener is InnerPurchaseListener && listener.marketPid.isNotEmpty()) {
                // Analytics failures, including a missing market or product, are caught and only
                // logged, so they cannot change the result already posted to the listener.
                runCatching {
                    val info = markets[selectedMarket].getProductInfo(listener.marketPid)
                    info?.let {
                        AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_CANCELED, AnalyticsRevenue().apply {
                            this.productType = info.productType
                            this.pid = info.marketPid
                            this.title = info.title
                            this.currency = info.currency
                            this.price = NumberFormat.getInstance().format(info.price)
                        })
                    }
                }.onFailure {
                    LoggerImpl.d("[HiveIAP] onPurchaseFinish sendStandardRevenueEvent exception : $it")
                }
            }
        }
    }

    /**
     * Works like onPurchaseFinish for restores. On success, all receipts go out in one
     * restore-flagged log request, and the listener gets the receipt list the log step hands back,
     * not the original list. Failures go straight to the listener on the main thread.
     */
    fun onRestoreFinish(
        result: ResultAPI,
        receiptList: ArrayList<IAPV4Receipt>?,
        listener: IAPV4RestoreListener?
    ) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess && receiptList != null) {
            sendPurchaseLog(
                result,
                true,
                REQUEST_NETWORK_API.REQUEST_PURCHASE,
                receiptList.toTypedArray()
            ) { receipts ->
                Handler(Looper.getMainLooper()).post {
                    listener?.onIAPV4Restore(result, receipts)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                listener?.onIAPV4Restore(result, receiptList)
            }
        }
    }

    fun onResume(activity: Activity) {
        isPause = false
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] resume")

            val length = markets.size()
            for (i in 0 until length) {
                val key = markets.keyAt(i)
                markets[key]?.onResume(activity)
            }
        }
    }

    /**
     * Restarts the pending purchase log sender each time an activity starts, once the module has
     * connected.
     */
    fun onStart(activity: Activity) {
        if (isInitialized) {
            IapV4LogSender.doWork()
        }
    }

    /**
     * Sends a post-purchase log for the finished transaction whatever the result was. The listener
     * is called on the main thread only after that log step calls back.
     */
    fun onTransactionFinish(
        result: ResultAPI,
        marketPid: String,
        receipt: IAPV4Receipt?,
        listener: IAPV4TransactionFinishListener?
    ) {
        LoggerImpl.d(
            "[HiveIAP] onTransactionFinish : " + result
                    + "\nmarketPid : " + marketPid
                    + "\niapv4Receipt : " + receipt
        )

        val list = receipt
        sendPurchaseLog(
            result,
            false,
            REQUEST_NETWORK_API.REQUEST_POST_PURCHASE,
            arrayOf(list)
        ) { receipts ->
            Handler(Looper.getMainLooper()).post {
                listener?.onIAPV4TransactionFinish(result, marketPid)
            }
        }
    }

    /**
     * Sends one post-purchase log per index, pairing result, pid and receipt by position. An
     * exception at one index, for example a receipt list shorter than the result list, is logged
     * and the remaining indices still run. The listener is posted right after the loop and does
     * not wait for the log requests, whose callbacks do nothing.
     */
    fun onTransactionMultiFinish(
        result: ArrayList<ResultAPI>,
        marketPid: ArrayList<String>,
        receipt: ArrayList<IAPV4Receipt>,
        listener: IAPV4TransactionMultiFinishListener?
    ) {
        LoggerImpl.d("[HiveIAP] onTransactionMultiFinish")

        for (index in result.indices) {
            try {
                val iapResult = result[index]
                val pid = marketPid[index]
                val iapV4Receipt = receipt[index]

                LoggerImpl.dL("[HiveIAP] onTransactionMultiFinish [$index] : \nresult : $iapResult\nmarketPid : $pid\niapv4Receipt : $iapV4Receipt")
                LoggerImpl.dR("\n[HiveIAP] onTransactionMultiFinish [$index] : \nresult : $iapResult\nmarketPid : $pid")

                val array = arrayOf(iapV4Receipt)

                sendPurchaseLog(
                    iapResult,
                    false,
                    REQUEST_NETWORK_API.REQUEST_POST_PURCHASE,
                    array
                ) { receipts -> }
            } catch (e: Exception) {
                LoggerImpl.w(
                    "[HiveIAP] onTransactionMultiFinish exception : $e"
                )
                e.printStackTrace()
            }
        }

        Handler(Looper.getMainLooper()).post {
            listener?.onIAPV4TransactionMultiFinish(result, marketPid)
        }
    }

    /**
     * Runs the log request for the receipts on a Default-dispatcher coroutine. What happens next,
     * including whether and when callback runs, is up to SendPurchaseLogLambda, and every caller's
     * listener depends on that callback.
     */
    private fun sendPurchaseLog(
        result: ResultAPI,
        isRestore: Boolean,
        api: REQUEST_NETWORK_API,
        receipts: Array<out IAPV4Receipt?>,
        callback: (ArrayList<IAPV4Receipt>) -> Unit
    ) {
        LoggerImpl.d("[HiveIAP] sendPurchaseLog")
        CoroutineScope(Dispatchers.Default).launch {
            SendPurchaseLogLambda(receipts, api, isRestore, result, callback)()
        }
    }

    /**
     * Checks run synchronously under the object's lock. The server and store steps run on a
     * background coroutine after this method has returned, so the lock covers only the checks.
     * Every outcome, including check failures, is reported through onPurchaseFinish.
     */
    @Synchronized
    override fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchase marketPid: $marketPid, iapPayload: $iapPayload")
        LoggerImpl.dR("[HiveIAP] purchase marketPid: $marketPid")

        val resultAPI = checkParams("purchase", listener)
        if (resultAPI.isFailure) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    -1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        // Quantity 0 or less always fails. Any quantity other than 1 is allowed only for void
        // purchases and on the HIVESTORE and XIAOMI_APPSTORE markets. Example: quantity 3 on
        // GOOGLE_PLAYSTORE fails here, the same quantity on HIVESTORE passes, and quantity 1
        // passes on every market.
        if(quantity <= 0 || quantity != 1 && !(listener is InnerPurchaseListener && listener.isVoid) && !(selectedMarket == IAPV4Type.HIVESTORE.value) && !(selectedMarket == IAPV4Type.XIAOMI_APPSTORE.value)) {
            LoggerImpl.w("[HiveIAP] This market(${IAPV4Type.findDisplayName(selectedMarket)}) does not support multiple quantity($quantity) purchases.")
            onPurchaseFinish(
                ResultAPI(
                    -1, ResultAPI.Code.IAPV4MarketNotSupportedAPI,
                    "[HiveIAP] This market(${IAPV4Type.findDisplayName(selectedMarket)}) does not support multiple quantity($quantity) purchases."
                ), null, listener
            )
            return
        }

        // The product must already be cached by the market module from an earlier product query;
        // without it the purchase stops here with IAPV4ProductNotExist.
        val productInfo = markets[selectedMarketId].getProductInfo(marketPid)
        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need product info for marketPid: $marketPid")

            onPurchaseFinish(
                ResultAPI(
                    -1,  ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }

        // This object becomes the body of the pre-purchase request; requestServerPurchase adds the
        // purchase vid to it later.
        val purchaseJsonObject = JSONObject()
        try {
            purchaseJsonObject.put(HiveKeys.KEY_market_pid, marketPid)
            purchaseJsonObject.put(HiveKeys.KEY_price, productInfo.price)
            purchaseJsonObject.put(HiveKeys.KEY_currency, productInfo.currency)
            purchaseJsonObject.put(HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            purchaseJsonObject.put(HiveKeys.KEY_account_uuid, HiveLifecycle.getAccount().accountUuid)
            purchaseJsonObject.put(HiveKeys.KEY_iap_payload, iapPayload)
            purchaseJsonObject.put(HiveKeys.KEY_quantity, quantity)

            // userId is sent only when the market module returns one.
            val userId = markets[selectedMarketId]?.getMarketUserId()
            if(userId != null) {
                purchaseJsonObject.put(HiveKeys.KEY_userId, userId)
            }
        } catch (exception: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    -1,  ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }

        //이미 Transaction 이 들어가 있다면
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {

            // An entry for this market and pid in TransactionInfo blocks a new purchase of that
            // pid with -10 IAPV4NeedRestore.
            LoggerImpl.d("[HiveIAP] purchase transaction market id: ${IAPV4Type.findValue(selectedMarket)}")
            onPurchaseFinish(
                ResultAPI(
                    -10,  ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}"
                ), null, listener
            )
            return
        }

        // The chain stops at the first step that fails: no sign-in id, a failed pre-purchase, or
        // no answer from the store. Exceptions are only logged. Only a non-null receipt counts as
        // success. Every other ending, whatever that step's own ResultAPI said, is reported as -3
        // IAPV4Exception with an empty message.
        CoroutineScope(Dispatchers.Default).launch {
            var accountUuid: String? = null
            var serverId: String? = null
            var vid: String? = null
            var receipt: IAPV4Receipt? = null
            // Shadows the parameter because the pre-purchase response may replace the pid used
            // below for the transaction lookup.
            var marketPid: String = marketPid

            runCatching {
                val goodsVid = requestGoodsVid(marketPid)
                if (goodsVid.resultAPI.isSuccess) {
                    accountUuid = goodsVid.accountUuid

                    val serverTransaction =
                        requestServerPurchase(selectedMarket, goodsVid.vid, purchaseJsonObject)
                    if (serverTransaction.resultAPI.isSuccess) {

                        val marketResult = marketPurchase(
                            serverTransaction.serverId,
                            accountUuid,
                            productInfo,
                            iapPayload,
                            quantity
                        )
                        if (marketResult != null) {
                            LoggerImpl.dL(
                                "[HiveIAP] purchase result : ${marketResult.resultAPI.responseString}"
                            )

                            serverId = serverTransaction.serverId
                            vid = goodsVid.vid
                            receipt = marketResult.receipt
                            marketPid = serverTransaction.marketPid
                        }
                    }
                }
            }.onFailure {
                LoggerImpl.e("[HiveIAP] exception: $it")
            }

            // When TransactionInfo already holds an entry for this market and the server's pid,
            // that entry receives the server id and vid and is passed to add, which also persists
            // the list. The result handed on is a plain success, even if the store's own ResultAPI
            // differed.
            receipt?.let {
                val item = TransactionInfo.get(selectedMarket, marketPid)
                item?.let {
                    it.serverId = serverId
                    it.purchaseVid = vid
                    TransactionInfo.add(it)
                }
                onPurchaseFinish(ResultAPI(), receipt, listener)
            } ?: run {
                onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4Exception, ""), null, listener)
            }
        }
    }

    /**
     * Uses the same checks and coroutine chain as purchase, but without the quantity rule, and the
     * market's purchaseSubscription receives the whole param. The log and error texts name
     * purchaseSubscriptionUpdate.
     */
    @Synchronized
    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] purchaseSubscription: $param")
        LoggerImpl.dR("[HiveIAP] purchaseSubscription")

        val marketPid = param.marketPid

        val resultAPI = checkParams("purchaseSubscriptionUpdate", listener)
        if (resultAPI.isFailure) {
            onPurchaseFinish(resultAPI, null, listener)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid is empty")
            onPurchaseFinish(
                ResultAPI(
                    -1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] purchase need marketPid"
                ), null, listener
            )
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] purchaseSubscriptionUpdate no selected market")
            onPurchaseFinish(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] purchase need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        val productInfo = markets[selectedMarketId].getProductInfo(marketPid)
        if (productInfo == null) {
            LoggerImpl.e(
                "[HiveIAP] purchaseSubscriptionUpdate check error: need product info for marketPid: $marketPid"
            )

            onPurchaseFinish(
                ResultAPI(
                    -1,  ResultAPI.Code.IAPV4ProductNotExist,
                    "[HiveIAP] purchase check error: need product info for marketPid: $marketPid"
                ), null, listener
            )
            return
        }


        // Unlike purchase, no quantity key goes into the pre-purchase body.
        val purchaseJsonObject = JSONObject()
        try {
            purchaseJsonObject.put(HiveKeys.KEY_market_pid, marketPid)
            purchaseJsonObject.put(HiveKeys.KEY_price, productInfo.price)
            purchaseJsonObject.put(HiveKeys.KEY_currency, productInfo.currency)
            purchaseJsonObject.put(HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            purchaseJsonObject.put(HiveKeys.KEY_account_uuid, HiveLifecycle.getAccount().accountUuid)
            purchaseJsonObject.put(HiveKeys.KEY_iap_payload, param.iapPayload)

            val userId = markets[selectedMarket]?.getMarketUserId()
            if(userId != null) {
                purchaseJsonObject.put(HiveKeys.KEY_userId, userId)
            }
        } catch (exception: JSONException) {
            LoggerImpl.e("[HiveIAP] purchaseSubscriptionUpdate marketPid error")
            onPurchaseFinish(
                ResultAPI(
                    -1,  ResultAPI.Code.IAPV4PurchaseParamJsonException,
                    "[HiveIAP] purchase marketPid error: $marketPid"
                ), null, listener
            )
            return
        }


        //이미 Transaction 이 들어가 있다면
        if (TransactionInfo.isContains(selectedMarket, marketPid)) {

            LoggerImpl.d(
                "[HiveIAP] purchaseSubscriptionUpdate transaction market id: ${IAPV4Type.findValue(selectedMarket)}"
            )
            onPurchaseFinish(ResultAPI(-10,  ResultAPI.Code.IAPV4NeedRestore,"[HiveIAP] purchase need restore, market id: ${IAPV4Type.findValue(selectedMarket)}"), null, listener)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            var accountUuid: String? = null
            var serverId: String? = null
            var vid: String? = null
            var receipt: IAPV4Receipt? = null
            var marketPid: String = marketPid

            runCatching {
                val goodsVid = requestGoodsVid(marketPid)
                if (goodsVid.resultAPI.isSuccess) {
                    accountUuid = goodsVid.accountUuid

                    val serverTransaction =
                        requestServerPurchase(selectedMarket, goodsVid.vid, purchaseJsonObject)
                    if (serverTransaction.resultAPI.isSuccess) {

                        val marketResult = marketUpdatePurchase(
                            serverTransaction.serverId,
                            accountUuid,
                            productInfo,
                            param
                        )
                        if (marketResult != null) {
                            LoggerImpl.dL(
                                "[HiveIAP] purchase result : ${marketResult.resultAPI.responseString}"
                            )

                            serverId = serverTransaction.serverId
                            vid = goodsVid.vid
                            receipt = marketResult.receipt
                            marketPid = serverTransaction.marketPid
                        }
                    }
                }
            }.onFailure {
                LoggerImpl.e("[HiveIAP] exception: $it")
            }

            receipt?.let {
                val item = TransactionInfo.get(selectedMarket, marketPid)
                item?.let {
                    it.serverId = serverId
                    it.purchaseVid = vid
                    TransactionInfo.add(it)
                }
                onPurchaseFinish(ResultAPI(), receipt, listener)
            } ?: run {
                onPurchaseFinish(ResultAPI(-3, ResultAPI.Code.IAPV4Exception, ""), null, listener)
            }
        }
    }

    /**
     * If the market already holds its consumable product list, restore goes straight to it.
     * Otherwise the list is fetched first through RestoreProductInfoListener, which wraps the
     * caller's listener.
     */
    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restore")

        val resultAPI = checkParams("restore", listener)
        if (resultAPI.isFailure) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] restore no selected market")
            onRestoreFinish(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        val market = markets[selectedMarketId]
        if (market.isGetConsumableProductList) {
            market.restore(listener)
            return
        }

        LoggerImpl.w("[HiveIAP] restore product list is empty. try internal getProductInfo().")
        market.getProductInfo(RestoreProductInfoListener(listener))
    }

    /**
     * Works like restore, but checks the subscription product list and fetches it through
     * RestoreSubscriptionProductInfoListener when it is missing.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] restoreSubscription")

        val resultAPI = checkParams("restoreSubscription", listener)
        if (resultAPI.isFailure) {
            onRestoreFinish(resultAPI, null, listener)
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] restoreSubscription no selected market")
            onRestoreFinish(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] restore need initialize, getProductInfo or showPayment API"
                ), null, listener
            )
            return
        }

        val market = markets[selectedMarketId]
        if (market.isGetSubscriptionProductList) {
            market.restoreSubscription(listener)
            return
        }

        LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. try internal getProductInfo().")
        market.getSubscriptionProductInfo(RestoreSubscriptionProductInfoListener(listener))
    }

    /**
     * Checks only that markets has an entry for the id, not that the market has connected.
     * checkParams later rejects a selected market whose isInitialized is false.
     */
    override fun setMarketSelection(type: IAPV4Type) {
        LoggerImpl.d("[HiveIAP] setMarketSelection: ${type.displayName}")
        if (markets[type.value] != null) {
            selectedMarket = type.value
        } else {
            LoggerImpl.w("[HiveIAP] setMarketSelection failed. : not connected market. Please try marketConnect().")
        }
    }

    /**
     * Overwrites any pid that checkPromotePurchase has not yet handed out.
     */
    override fun setPromotePurchaseMarketPid(marketPid: String) {
        LoggerImpl.w("[HiveIAP] SetPromotePurchaseMarketpid : $marketPid")
        promotePurchaseMarketPid = marketPid
    }

    /**
     * Checks the same preconditions as getBalanceInfo, then hands the charge flow and its answer
     * to the selected market module.
     */
    override fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")

        val resultAPI = checkParams("showCharge", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4Balance(resultAPI, 0)
            return
        }

        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPV4Balance(
                ResultAPI(
                    -8, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showCharge need initialize, getProductInfo or showPayment API"
                ), 0
            )
            return
        }


        val market = markets[selectedMarketId]
        market.showCharge(listener)
    }

    /**
     * Works only when GOOGLE_PLAYSTORE is the selected market and its module is registered. In
     * every other case callback gets -98 at once.
     */
    override fun showInAppMessages(viewId: Int, callback: ((Int) -> Unit)?) {
        LoggerImpl.d("[HiveIAP] showInAppMessages")
        val marketId = IAPV4Type.GOOGLE_PLAYSTORE
        val moduleMarketInfo = IapV4Module.getMarket(marketId)
        val market = moduleMarketInfo?.marketModuleInstance

        if (selectedMarket == marketId.value) {
            if (market != null) {
                market.showInAppMessages(viewId, callback)
                return
            }
        }

        LoggerImpl.w("[HiveIAP] showInAppMessages - no selected PlayStore")
        callback?.invoke(-98)
    }

    /**
     * Decides in this order: not connected fails with -8; a selected market with no page URL is
     * returned as the only choice; no URL at all fails with IAPV4EmptyMarketURL; an open page
     * fails with -3; otherwise the page opens. These early answers call the listener on the
     * caller's thread, while the page's answer arrives through the main thread.
     */
    override fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")

        val marketUrl = marketSelectUrl

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] showMarketSelection need initialize"
                ), null
            )
            return
        }

        if (selectedMarket != 0 && marketUrl.isNullOrBlank()) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
            val markets = ArrayList<IAPV4Type>()
            markets.add(IAPV4Type.findValue(selectedMarket))
            listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), markets)
            return
        }

        if (marketUrl.isNullOrBlank()) {
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -8, ResultAPI.Code.IAPV4EmptyMarketURL,
                    "Market selection URL is empty or null"
                ), null
            )
            return
        }

        if (isShowPayment) {
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -3, ResultAPI.Code.IAPV4InProgressMarketSelect,
                    "ShowPayment is already in progress"
                ), null
            )
            return
        }

        // Set before the launch is posted; only the page's callback in showMarketSelectionCallback
        // clears it.
        isShowPayment = true

        val gameLanguage = Configuration.gameLanguage
        val deviceLanguage = Android.language

        // Blank languages are sent as empty strings. A JSON error is logged, and the page then
        // opens with whatever was put before the error.
        val jsonObject = JSONObject()
        try {
            jsonObject.put(
                HiveKeys.KEY_game_language,
                if (gameLanguage.isNullOrBlank()) "" else gameLanguage
            )
            jsonObject.put(
                HiveKeys.KEY_language,
                if (deviceLanguage.isNullOrBlank()) "" else deviceLanguage
            )
        } catch (e: JSONException) {
            LoggerImpl.w(
                "[HiveIAP] showPayment create param failed, json exception. : $e"
            )
        }

        val param = jsonObject.toString()
        val handler = Handler(Looper.getMainLooper())
        // The activity launch is posted to the main thread. The page itself is created in that
        // activity's onCreate by the callback object.
        handler.post(Runnable {
            val intent = Intent()
            intent.putExtra("hive_ui_clear_background", true)

            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent, showMarketSelectionCallback(marketUrl, param, handler, listener)
            )
        })

    }

    /**
     * Runs the checks, then hands the pid to the selected market module, which calls the listener.
     * Failures found here call the listener synchronously with the pid unchanged.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] transactionFinish marketPid: $marketPid")

        val resultAPI = checkParams("transactionFinish", listener)
        if (resultAPI.isFailure) {
            listener.onIAPV4TransactionFinish(resultAPI, marketPid)
            return
        }

        if (marketPid.isBlank()) {
            LoggerImpl.e("[HiveIAP] transactionFinish marketPid is empty")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    -1,  ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionFinish need marketPid"
                ), marketPid
            )
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] transactionFinish no selected market")
            listener.onIAPV4TransactionFinish(
                ResultAPI(
                    -8,  ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionFinish need initialize, productInfo or showPayment API"
                ), marketPid
            )
            return
        }

        val marketApi = markets[selectedMarketId]
        marketApi.transactionFinish(marketPid, listener)
    }

    /**
     * Failures before the market step answer with different list shapes. A checkParams failure
     * gives one result per pid, while an empty pid list or no selected market gives a single
     * result, so the result list can be shorter than the pid list.
     */
    @Synchronized
    override fun transactionMultiFinish(
        marketPid: ArrayList<String>,
        listener: IAPV4TransactionMultiFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] transactionMultiFinish")

        val resultAPI = checkParams("transactionMultiFinish", listener)
        if (resultAPI.isFailure) {
            val list = ArrayList<ResultAPI>()
            marketPid.forEach { _ ->
                list.add(resultAPI)
            }

            listener.onIAPV4TransactionMultiFinish(
                list, marketPid
            )

            return
        }

        if (marketPid.isEmpty()) {
            LoggerImpl.e("[HiveIAP] transactionMultiFinish marketPid is empty")
            val list = ArrayList<ResultAPI>()
            list.add(
                ResultAPI(
                    -1, ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] transactionMultiFinish need marketPid"
                )
            )

            listener.onIAPV4TransactionMultiFinish(
                list, marketPid
            )
            return
        }

        //마켓 선택이 되었는가?
        val selectedMarketId = selectedMarket
        if (selectedMarketId == 0) {
            LoggerImpl.w("[HiveIAP] transactionMultiFinish no selected market")
            val list = ArrayList<ResultAPI>()
            list.add(
                ResultAPI(
                    -8, ResultAPI.Code.IAPV4NeedMarketConnect,
                    "[HiveIAP] transactionMultiFinish need initialize, productInfo or showPayment API"
                )
            )
            listener.onIAPV4TransactionMultiFinish(
               list, marketPid
            )
            return
        }

        // The finishes run off the main thread with a limit of 30 seconds (30000 ms). On timeout
        // every pid gets -4 IAPV4ResponseError.
        Android.executeAsync(
            transactionMultiFinishTask(marketPid, listener),
            TimeUnit.SECONDS.toMillis(30)
        ) {
            // 시간 초과 시 모든 marketPid 에 응답 오류를 전달한다.
            val list = ArrayList<ResultAPI>()
            marketPid.forEach { _ ->
                list.add(ResultAPI(-4, ResultAPI.Code.IAPV4ResponseError))
            }

            listener.onIAPV4TransactionMultiFinish(
                list, marketPid
            )
        }
    }

    /**
     * Wraps the listener so that purchase sees isVoid, which lifts the single-quantity rule on
     * every market, and so that a failed outcome carries the pid for the PURCHASE_CANCELED event
     * in onPurchaseFinish. refundIndex is stored on the wrapper.
     */
    @Synchronized
    override fun voidPurchase(marketPid: String, iapPayload: String?, quantity: Int, refundIndex: Int, listener: IAPV4PurchaseListener) {
        LoggerImpl.dL("[HiveIAP] voidPurchase marketPid: $marketPid, iapPayload: $iapPayload, refundIndex: $refundIndex")
        LoggerImpl.dR("[HiveIAP] voidPurchase marketPid: $marketPid, refundIndex: $refundIndex")

        val Listener = InnerPurchaseListener(listener)
        Listener.marketPid = marketPid
        Listener.isVoid = true
        Listener.refundIndex = refundIndex
        purchase(marketPid, iapPayload, quantity, Listener)
    }

    /**
     * Marks the wrapper as void and runs the normal restore with it, so every check and answer of
     * restore applies.
     */
    @Synchronized
    override fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] voidRestore")

        val restoreListener = InnerRestoreListener(listener)
        restoreListener.isVoid = true;
        restore(restoreListener)
    }

    /**
     * Marks the wrapper as void and runs the normal transactionFinish with it.
     */
    @Synchronized
    override fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] voidTransactionFinish marketPid: $marketPid")

        val transactionFinishListener = InnerTransactionFinishListener(listener)
        transactionFinishListener.isVoid = true;
        transactionFinish(marketPid, transactionFinishListener)
    }

    /**
     * Maps the selected id back to an IAPV4Type; an id of 0 means no market has been selected.
     */
    override fun getSelectedMarket(): IAPV4Type = IAPV4Type.findValue(selectedMarket)

    /**
     * @property isVoid void 함수를 통한 호출 인경우에만 true.
     */
    class InnerPurchaseListener(val listener : IAPV4PurchaseListener) : IAPV4PurchaseListener {
        var isVoid = false
        // Set by voidPurchase and awaitMarketPurchase. A non-empty pid makes onPurchaseFinish send
        // PURCHASE_CANCELED analytics when the purchase fails.
        var marketPid = ""
        var refundIndex = 0

        override fun onIAPV4Purchase(
            result: ResultAPI,
             receipt: IAPV4Receipt?
        ) {
            listener.onIAPV4Purchase(result, receipt)
        }
    }

    /**
     * Passes results through unchanged and adds only the isVoid flag to the caller's listener.
     */
    class InnerRestoreListener(val listener : IAPV4RestoreListener) : IAPV4RestoreListener {
        var isVoid = false

        override fun onIAPV4Restore(
            result: ResultAPI,
            receipts: ArrayList<IAPV4Receipt>?
        ) {
            listener.onIAPV4Restore(result, receipts)
        }
    }

    class InnerTransactionFinishListener(val listener : IAPV4TransactionFinishListener) :
        IAPV4TransactionFinishListener {
        var isVoid = false

        override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
            listener.onIAPV4TransactionFinish(result, marketPid)
        }
    }

    /**
     * Keeps pending purchase transactions in one static list mirrored to the
     * iapv4.purchase_transaction_info property. Each accessor reloads from the property when the
     * in-memory list is empty, and each change to the list writes it back.
     */
    class TransactionInfo : DataModel() {
        /**
         * Identity is the market id plus the pid; equals ignores the other fields, so lookup and
         * removal match on that pair alone.
         */
        class Transaction (var marketId: Int, var marketPid: String) : DataModel(),
            Serializable {
            var serverId: String? = null
            var iapPayload: String? = null
            var purchaseVid: String? = null
            var receipt: String? = null
            var signature: String? = null

            override fun equals(other: Any?): Boolean {
                return other is Transaction && marketId == other.marketId && marketPid == other.marketPid
            }

            override fun toString(): String {
                val builder = StringBuilder()
                builder.append("\nmarketId : $marketId")
                    .append("\nmarketPid : $marketPid")
                    .append("\nserverId : $serverId")
                    .append("\niapPayload : $iapPayload")
                    .append("\npurchaseVid : $purchaseVid").append("\n")
                    .append("\nreceipt : $receipt")
                    .append("\nsignature : $signature").append("\n")

                return builder.toString()
            }

            companion object {
                /**
                 * A fixed serialVersionUID keeps the Java serialization of stored transactions
                 * readable after changes to this class.
                 */
                private const val serialVersionUID = 324897349L
            }
        }

        companion object {
            /**
             * Loaded from the property when the companion is first used.
             */
            private var transactions: ArrayList<Transaction> = load()

            /**
             * Replaces the list with the stored one. A blank property or a failed deserialize
             * gives a new empty list, so an unreadable stored value is logged and ignored rather
             * than thrown.
             */
            private fun load(): ArrayList<Transaction> {
                val strTransactions = Property.INSTANCE.getValue("iapv4.purchase_transaction_info")
                if (strTransactions.isNullOrBlank()) {
                    transactions = ArrayList()
                } else {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        transactions = Android.deserialize(strTransactions) as ArrayList<Transaction>
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                        transactions = ArrayList()
                    }
                }

                return transactions
            }

            /**
             * Writes the property and flushes it to storage only when serialization gives a
             * non-blank string, then returns the serialized text.
             */
            private fun save(): String? {
                val strTransactions = Android.serialize(transactions)
                if (!strTransactions.isNullOrBlank()) {
                    Property.INSTANCE.setValue("iapv4.purchase_transaction_info", strTransactions)
                    Property.INSTANCE.writeProperties()
                }

                return strTransactions
            }

            /**
             * Appends without looking for an equal entry, then persists the whole list.
             */
            fun add(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }

                transactions.add(transaction)
                save()
            }

            fun get(): ArrayList<Transaction> {
                if (transactions.isEmpty()) {
                    load()
                }

                return transactions
            }

            /**
             * Finds the stored entry equal to a probe built from the marketId and marketPid pair.
             * It returns the stored object itself, so a caller's changes reach the list, or null
             * when there is no match.
             */
            operator fun get(marketId: Int, marketPid: String): Transaction? {
                val cache = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }

                val index = transactions.indexOf(cache)
                if (index < 0) {
                    return null
                }

                return transactions[index]
            }

            fun isContains(marketId: Int, marketPid: String): Boolean {
                val cache = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }

                return transactions.contains(cache)
            }

            fun remove(transaction: Transaction) {
                if (transactions.isEmpty()) {
                    load()
                }

                // Saves only when an entry was actually removed.
                if (transactions.remove(transaction)) {
                    save()
                }
            }

            fun remove(marketId: Int, marketPid: String) {
                val cache = Transaction(marketId, marketPid)
                if (transactions.isEmpty()) {
                    load()
                }

                if (transactions.remove(cache)) {
                    save()
                }
            }

            /**
             * Empties the in-memory list and saves the empty state.
             */
            fun reset() {
                transactions.clear()
                transactions = ArrayList()
                save()
            }
        }
    }

  // Connects the market first if needed, then requests product info from the selected market
  private suspend fun getProductInfoBody(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) {
    // When not connected, marketConnect is started and this coroutine suspends until its listener
    // answers. isActive guards against a second answer, which MarketConnectResponseListener can
    // give, for example a OneStore sign-in notice followed by the final summary. A failed connect
    // is reported on the main thread with -8 and nothing else runs.
    if (!isInitialized) {
      LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")

      val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
        marketConnect(object : IAPV4.IAPV4MarketInfoListener {
          override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")
            if (continuation.isActive) {
              continuation.resume(result)
            }
          }
        })
      }

      if (marketConnectResult.isFailure) {
        withContext(Dispatchers.Main) {
          listener.onIAPV4ProductInfo(
            ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getProductInfo need market initialize"),
            null,
            0
          )
        }
        return
      }
    }

    // With no market chosen, the selection page decides, and the chosen market's getProductInfo is
    // posted to the main thread. With a market already selected, the call runs directly on this
    // coroutine's Default-dispatcher thread.
    if (selectedMarket == 0) {
      LoggerImpl.d("[HiveIAP] no selected market")
      showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
          if (result.isSuccess) {
            handler.post {
              markets[selectedMarket]!!.getProductInfo(listener)
            }
          } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showMarketSelection failed")
            handler.post {
              listener.onIAPV4ProductInfo(result, null, 0)
            }
          }
        }
      })
    } else {
      markets[selectedMarket]!!.getProductInfo(listener)
    }
  }

  // SUBSCRIPTION
  private suspend fun getSubscriptionProductInfoBody(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler) {
    // Subscription counterpart of getProductInfoBody: it connects first, then selects a market,
    // and ends in the chosen market's getSubscriptionProductInfo.
    if (!isInitialized) {
      LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")

      val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
        marketConnect(object : IAPV4.IAPV4MarketInfoListener {
          override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
            LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")
            if (continuation.isActive) {
              continuation.resume(result)
            }
          }
        })
      }

      if (marketConnectResult.isFailure) {
        withContext(Dispatchers.Main) {
          listener.onIAPV4ProductInfo(
            ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getSubscriptionProductInfo need market initialize"),
            null,
            0
          )
        }
        return
      }
    }

    if (selectedMarket == 0) {
      LoggerImpl.d("[HiveIAP] no selected market")
      showMarketSelection(object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
          if (result.isSuccess) {
            handler.post {
              markets[selectedMarket]!!.getSubscriptionProductInfo(listener)
            }
          } else {
            LoggerImpl.e("[HiveIAP] getSubscriptionProductInfo showMarketSelection failed")
            handler.post {
              listener.onIAPV4ProductInfo(result, null, 0)
            }
          }
        }
      })
    } else {
      markets[selectedMarket]!!.getSubscriptionProductInfo(listener)
    }
  }

    /**
     * Internal carriers for the results of the product queries and of each step of the purchase
     * chain.
     */
    private class ProductInfoResult(val result: ResultAPI, val productInfoList: List<ProductInfo>)
    private class GoodsVid(val resultAPI: ResultAPI, val accountUuid: String?, val vid: String?)
    /**
     * marketPid is the pid the server answered with, or the requested pid when the answer had
     * none.
     */
    private class ServerPurchase(val resultAPI: ResultAPI, val serverId: String?, val marketPid: String)
    private class MarketPurchase(val resultAPI: ResultAPI, val receipt: IAPV4Receipt?)

    private val ResultAPI.responseString: String
        get() = toString()

    // Runs getProductInfoBody and waits for the product list it reports.
    private suspend fun requestInAppItemSku(): ProductInfoResult? = requestItemSku { listener, handler -> getProductInfoBody(listener, handler) }

    private suspend fun requestInAppSubscriptionItemSku(): ProductInfoResult? =
        requestItemSku { listener, handler -> getSubscriptionProductInfoBody(listener, handler) }

    /**
     * Gives body a listener that completes a deferred with the first answer, then suspends until
     * that answer arrives. A null product list becomes an empty one, so the result is never null.
     * Later answers are ignored because complete takes effect only once.
     */
    private suspend fun requestItemSku(body: suspend (IAPV4ProductInfoListener, Handler) -> Unit): ProductInfoResult {
        val answer = CompletableDeferred<ProductInfoResult>()
        body(object : IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int) {
                answer.complete(ProductInfoResult(result, iapV4ProductList ?: ArrayList()))
            }
        }, Handler(Looper.getMainLooper()))
        return answer.await()
    }

    /**
     * The goods are bought for the signed-in vid, or the uid when the account has no vid (as the
     * request body of IapV4Network does).
     */
    private fun requestGoodsVid(marketPid: String): GoodsVid {
        val account = HiveLifecycle.getAccount()
        val vid = if (account.vid.isNullOrBlank()) account.uid else account.vid
        // Example: a blank vid with uid set buys for the uid; both blank gives -9 with no uuid and
        // no vid.
        if (vid.isNullOrBlank()) {
            return GoodsVid(ResultAPI(-9, ResultAPI.Code.IAPV4NeedSignIn, "[HiveIAP] purchase $marketPid need login"), null, null)
        }
        return GoodsVid(ResultAPI(), account.accountUuid, vid)
    }

    /**
     * Sends the pre-purchase request. The server may name another pid for the market; the game
     * server id is kept with the transaction.
     */
    private suspend fun requestServerPurchase(marketId: Int, vid: String?, purchaseJson: JSONObject): ServerPurchase {
        // The requested pid is read first so it can stand in when the response omits one. Example:
        // a request for gem_100 whose response has no market_pid keeps gem_100.
        val marketPid = purchaseJson.optString(HiveKeys.KEY_market_pid.value)
        // Adds the vid to the caller's own JSON object, not to a copy.
        purchaseJson.put(HiveKeys.KEY_purchase_vid, vid)
        val purchase = IapV4Network.purchase(REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, purchaseJson)
        if (!purchase.response.isSuccess) {
            val message = "[HiveIAP] Purchase pre-purchase response failed(" + purchase.response.iapV4Result + "): " + purchase.response.iapV4ResultMsg
            LoggerImpl.w("$message, market id: $marketId")
            return ServerPurchase(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, message), null, marketPid)
        }
        val serverPid = purchase.response.contentJSONObject.optString(HiveKeys.KEY_market_pid.value)
        // The server id comes from Configuration.serverId, not from the response.
        return ServerPurchase(ResultAPI(), Configuration.serverId, serverPid.ifBlank { marketPid })
    }

    /**
     * Starts the store purchase on the selected market with the product's pid, payload and
     * quantity, and waits for the store's answer.
     */
    private suspend fun marketPurchase(serverId: String?, accountUuid: String?, productInfo: IAPV4Product,
                                       iapPayload: String?, quantity: Int): MarketPurchase? =
        awaitMarketPurchase(productInfo, quantity) { markets[selectedMarket].purchase(productInfo.marketPid, iapPayload, quantity, it) }

    /**
     * Subscription version: the market receives the whole param, and no quantity is passed to the
     * analytics event.
     */
    private suspend fun marketUpdatePurchase(serverId: String?, accountUuid: String?, productInfo: IAPV4Product,
                                             param: IAPV4PurchaseParam): MarketPurchase? =
        awaitMarketPurchase(productInfo, null) { markets[selectedMarket].purchaseSubscription(param, it) }

    /**
     * Starts the market purchase and waits for its answer, which the market gives through
     * onPurchaseFinish. The start is reported to analytics as PurchaseLambda does.
     */
    private suspend fun awaitMarketPurchase(product: IAPV4Product, quantity: Int?, start: (IAPV4PurchaseListener) -> Unit): MarketPurchase {
        val answer = CompletableDeferred<MarketPurchase>()
        // The answer listener is wrapped in InnerPurchaseListener with the product pid, so when
        // the answer goes through onPurchaseFinish a failure also produces the PURCHASE_CANCELED
        // event.
        start(InnerPurchaseListener(object : IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) {
                answer.complete(MarketPurchase(result, receipt))
            }
        }).also { it.marketPid = product.marketPid })
        // The start event is sent after the purchase has been started; a failure to send it is
        // only logged and does not affect the wait below.
        runCatching {
            AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, AnalyticsRevenue().apply {
                productType = product.productType
                currency = product.currency
                title = product.title
                pid = product.marketPid
                price = NumberFormat.getInstance().format(product.price)
                quantity?.let { itemCount = it }
            })
        }.onFailure { LoggerImpl.d("[HiveIAP] Purchase sendStandardRevenueEvent exception : $it") }
        return answer.await()
    }

    /**
     * Hosts the market selection page in the launched HiveUiActivity. The page answers with
     * c2s://marketSelectResult?result=google|lebi (or a market id); closing it without an answer
     * cancels. Only a connected market can be chosen.
     */
    private fun showMarketSelectionCallback(marketUrl: String, param: String, handler: Handler, listener: IAPV4MarketInfoListener) =
        object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // The dialog's callback first clears isShowPayment and closes the host activity,
                // so a new selection can open whatever the answer was.
                IapWebViewDialog(activity, IapWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketUrl, param) { scheme ->
                    isShowPayment = false
                    activity.finish()
                    // Example: a scheme ending in ?result=google gives GOOGLE_PLAYSTORE. A missing
                    // result parameter or a non-numeric one looks up id 0.
                    val answer = scheme?.let { Uri.parse(it).getQueryParameter("result") }
                    val type = when (answer) {
                        "google" -> IAPV4Type.GOOGLE_PLAYSTORE
                        "lebi" -> IAPV4Type.HIVE_LEBI
                        else -> IAPV4Type.findValue(answer?.toIntOrNull() ?: 0)
                    }
                    handler.post {
                        // The choice is accepted only when that market's entry has finished
                        // connecting. Anything else, including a known market that failed to
                        // connect, is reported as -6 IAPV4CancelPayment with the raw answer in the
                        // message.
                        if (type != IAPV4Type.NOT_SELECTED && markets[type.value]?.isInitialized == true) {
                            selectedMarket = type.value
                            listener.onIAPV4MarketInfo(ResultAPI(0, ResultAPI.Code.Success, "success"), arrayListOf(type))
                        } else {
                            listener.onIAPV4MarketInfo(ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] showMarketSelection canceled: $answer"), null)
                        }
                    }
                }.show()
            }
        }

    /**
     * Finishes the pids one after another through the selected market, waiting for each answer,
     * then reports all results at once. Android.executeAsync cancels it when it runs too long.
     */
    private fun transactionMultiFinishTask(marketPid: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) = Callable {
        // The market is read once, so a change of selection while the task runs does not switch
        // markets partway through.
        val market = markets[selectedMarket]
        val results = ArrayList<ResultAPI>()
        for (pid in marketPid) {
            // Each pid blocks this worker thread until the market answers, so results stay in pid
            // order. A market that never answers holds the task until executeAsync's time limit.
            val answer = CompletableFuture<ResultAPI>()
            market.transactionFinish(pid, object : IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    answer.complete(result)
                }
            })
            results.add(answer.get())
        }
        Handler(Looper.getMainLooper()).post { listener.onIAPV4TransactionMultiFinish(results, marketPid) }
    }
}
