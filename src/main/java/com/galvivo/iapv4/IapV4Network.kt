/*
 * Builds and sends the in-app purchase server requests through Protocol objects and turns their
 * responses into ResultAPI values. Every request first passes through setBasePostBody, which sets
 * the API name, selected market, app, device and account fields; call-specific params are added
 * after it. The callback-based calls (market, product, signature) give request a completion lambda
 * and post their result to the main looper through a Handler. purchase, finalizePurchase and
 * restorePurchase instead suspend and return the response directly. market and product use
 * IapV4NetworkCache to send cached update dates and to merge the returned lists with cached data,
 * while purchase reports revenue to analytics or queues a log through IapV4LogSender.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.FinalizePurchase
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.Market
import com.galvivo.protocol.iapv4.Product
import com.galvivo.protocol.iapv4.Purchase
import com.galvivo.protocol.iapv4.RestorePurchase
import com.galvivo.protocol.iapv4.Signature
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

/**
 * Holds no fields of its own; each call builds its own Protocol and Handler, so calls share only
 * the state read from IapV4Impl, IapV4NetworkCache, Configuration and HiveLifecycle.
 */
internal object IapV4Network {

    /**
     * value is the string setBasePostBody sends under KEY_api; purchase also compares the constant
     * to decide whether to build a revenue record and whether to queue a log.
     */
    internal enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_RESTORE_PURCHASE("restore_purchase"),
        REQUEST_FINALIZE_PURCHASE("finalize_purchase"),
        REQUEST_SIGNATURE("signature")
    }

    /**
     * Marketのリクエスト送信
     * 指定された`pidType`でサーバへリクエストを送信, `Market`のレスポンスを受け取る
     */
    internal fun market(pidType: String,
                        callback: (resultAPI: ResultAPI, responseMarket: Market, marketList: ArrayList<IapV4Impl.IAPV4Market>?, marketSelectUrl: String?) -> Unit) {
        val request = Protocol { Market() }
        // Bound to the main looper so the callback runs on the main thread, whichever thread
        // delivers the response.
        val mainHandler = Handler(Looper.getMainLooper())
        val context = HiveCoreInitializer.initContext
        // The random tag only links this call's log lines; it is never sent.
        val tag = Random().nextInt(99999)

        // The whole request is built inside this callback, which runs on a new background thread,
        // so the availability flag is known before the body is assembled.
        checkGoogleService(context) { isGooglePlayServicesAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [$tag] internalRequestNetwork")

            val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)
            // Cached update dates for this pidType; they are sent under KEY_cache_date, and the
            // param is left out entirely when nothing is cached.
            val cacheDate: JSONArray? = IapV4NetworkCache.getCachedMarketUpdateDate(cachedSpec)

            setBasePostBody(request, REQUEST_NETWORK_API.REQUEST_MARKET)
            request.setParam(HiveKeys.KEY_market_pid_type, pidType)
            request.setParam(HiveKeys.KEY_google_service_available, isGooglePlayServicesAvailable)
            request.setParam(HiveKeys.KEY_ios_service_available, false)
            if (cacheDate != null) {
                request.setParam(HiveKeys.KEY_cache_date, cacheDate)
            }
            request.request { responseMarket ->
                var errorResultAPI: ResultAPI? = null
                var marketList: ArrayList<IapV4Impl.IAPV4Market>? = null
                var marketSelectUrl: String? = null
                // On an unsuccessful response nothing is parsed, marketList stays null and the
                // result comes only from toResultAPI.
                if (responseMarket.response.isSuccess) {
                    runCatching {
                        // compareMarketList merges the server's market_list with the cached list
                        // for this pidType; a null result is reported as an empty market list.
                        val mergedMarketList = IapV4NetworkCache.compareMarketList(cachedSpec, responseMarket.response.contentJSONObject.optJSONArray("market_list"))
                        if (mergedMarketList != null) {
                            val list = ArrayList<IapV4Impl.IAPV4Market>();
                            for (i in 0 until mergedMarketList.length()) {
                                val market = IapV4Impl.IAPV4Market(mergedMarketList.getJSONObject(i).toString())
                                if (market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                    // Only ONESTORE markets get a license key, taken from the
                                    // top-level onestore_license_key field of the response.
                                    market.licenseKey = responseMarket.response.contentJSONObject.optString("onestore_license_key")
                                }
                                list.add(market)
                            }
                            marketList = list
                        } else {
                            errorResultAPI = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyMarketList,"market list is empty")
                        }
                        // Read even when the merged list is null, so the URL is still passed
                        // alongside the empty-list error.
                        marketSelectUrl = responseMarket.response.contentJSONObject.optString("market_select_url")
                    }.getOrElse { e ->
                        val message = "create ResponseMarket Exception: $e, \noriginal: ${responseMarket.response}"
                        LoggerImpl.wL(message)
                        // Any exception while parsing becomes a -5 IAPV4ResponseError, and
                        // marketList may still be null.
                        errorResultAPI = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, message)
                        LoggerImpl.wR("create ResponseMarket Exception: $e")
                    }
                }
                mainHandler.post {
                    // errorResultAPI, when set, wins over toResultAPI; e.g. a successful response
                    // whose merged list is null yields -8 IAPV4EmptyMarketList instead of Success.
                    callback(errorResultAPI ?: toResultAPI(responseMarket.response), responseMarket, marketList, marketSelectUrl)
                }
            }
        }
    }

    /**
     * Productのリクエスト送信
     * Itemの利用可否確認, `Product`のレスポンスを受け取る
     */
    internal fun product(pidType: String,
                         itemIds: JSONObject?,
                         callback: (resultAPI: ResultAPI, responseProduct: Product, productList: ArrayList<IAPV4.IAPV4Product>?) -> Unit) {
        val request = Protocol { Product() }
        val mainHandler = Handler(Looper.getMainLooper())
        val tag = Random().nextInt(99999)

        LoggerImpl.d("[HiveIAPNetwork] [$tag] internalRequestNetwork")

        val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)
        // Runs before getCachedProductUpdateDate, so any cache change it makes for these itemIds
        // is reflected in the date sent.
        IapV4NetworkCache.compareMarketProducts(cachedSpec, itemIds)
        val cacheDate: String? = IapV4NetworkCache.getCachedProductUpdateDate(cachedSpec)

        setBasePostBody(request, REQUEST_NETWORK_API.REQUEST_PRODUCT)
        request.setParam(HiveKeys.KEY_market_pid_type, pidType)
        if (cacheDate != null) {
            request.setParam(HiveKeys.KEY_update_date, cacheDate)
        }
        // Each itemIds entry is copied as a top-level param after the base body and the update
        // date.
        itemIds?.run {
            keys().forEach {
                request.setParam(it, opt(it))
            }
        }

        request.request { responseProduct ->
            var errorResultAPI: ResultAPI? = null
            var productList: ArrayList<IAPV4.IAPV4Product>? = null
            if (responseProduct.response.isSuccess) {
                try {
                    val mergedProductArrayJSON = responseProduct.response.contentJSONObject.optJSONArray("product_list")
                    val updateDate: String = responseProduct.response.contentJSONObject.optString("update_date")

                    // compareProductProducts merges the server product_list with the cache using
                    // update_date; a null result means there is nothing to build.
                    val itemList = IapV4NetworkCache.compareProductProducts(cachedSpec, mergedProductArrayJSON, updateDate)
                    if (itemList != null) {
                        val size = itemList.length()
                        val products = ArrayList<IAPV4.IAPV4Product>()
                        productList = products
                        for (i in 0 until size) {
                            // A product that fails to parse is logged and skipped, so one bad
                            // entry does not fail the list; e.g. three entries with one invalid
                            // give two products and Success.
                            runCatching {
                                IAPV4.IAPV4Product(itemList.getJSONObject(i).toString())
                            }.onFailure {
                                LoggerImpl.e("create IAPV4Product Exception: $it")
                            }.getOrNull()?.also { product ->
                                products.add(product)
                            }
                        }

                        // 空の場合put nullはしない, キャッシュからクリア
                        if (products.isEmpty()) {
                            IapV4NetworkCache.removeCachedProducts(cachedSpec)
                            // productList stays as the empty list, not null, alongside this error.
                            errorResultAPI = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList,"product info is empty")
                        }
                    } else {
                        errorResultAPI = ResultAPI(-8, ResultAPI.Code.IAPV4EmptyProductList,"merged Products info is empty")
                    }
                } catch (e: Exception) {
                    val message = "create ResponseProduct Exception: $e, \noriginal: ${responseProduct.response}"
                    LoggerImpl.wL(message)
                    // Parse exceptions become a -5 IAPV4ResponseError; productList keeps whatever
                    // was set before the failure.
                    errorResultAPI = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, message)
                    LoggerImpl.wR("create ResponseProduct Exception: $e")
                }
            }

            mainHandler.post {
                callback(errorResultAPI ?: toResultAPI(responseProduct.response), responseProduct, productList)
            }
        }
    }

    /**
     * Purchaseのリクエスト送信
     * 決済(アイテムの購入)関連リクエスト, `Purchase`のレスポンスを受け取る
     */
    internal suspend fun purchase(
        api: REQUEST_NETWORK_API,
        body: JSONObject?,
        receipt: IAPV4.IAPV4Receipt? = null
    ): Purchase {
        val purchase = Protocol { Purchase() }
        setBasePostBody(purchase, api)

        // Body keys are copied after the base body, the same way as in product and signature.
        body?.run {
            keys().forEach { key ->
                purchase.setParam(key, opt(key))
            }
        }

        // Suspends until the response arrives; the cast relies on the request returning the
        // Purchase built above.
        val responsePurchase = purchase.request() as Purchase

        // A revenue record is built only for post-purchase calls that carry a receipt; every other
        // call passes null.
        val analyticsRevenue = if (api == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE && receipt != null) {
            IapV4Impl.createAnalyticsRevenue(receipt)
        } else {
            null
        }

        // If sendAnalyticsRevenue returns false (any iapV4Result other than 0, 1000503 or 1000512)
        // and the call is not pre-purchase, the request URL, UTF-8 body and revenue record go to
        // IapV4LogSender; failures there are only logged, so the response is still returned.
        sendAnalyticsRevenue(responsePurchase.response.iapV4Result, responsePurchase.response.detailCode, analyticsRevenue).let { sentAnalytics ->
            if (!sentAnalytics && api != REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE) {
                try {
                    IapV4LogSender.offer(
                        responsePurchase.coreRequest.url,
                        responsePurchase.coreRequest.body.toString(Charsets.UTF_8),
                        analyticsRevenue
                    )
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAPNetwork] $api Exception: $e")
                }
            }
        }

        return responsePurchase
    }

    /**
     * Signatureのリクエスト送信
     * `Signature`のレスポンスを受け取る
     */
    fun signature(requestCmd: REQUEST_NETWORK_API,
                  body: JSONObject?,
                  callback: (signature: String?) -> Unit
    ) {
        val request = Protocol { Signature() }
        val mainHandler = Handler(Looper.getMainLooper())

        setBasePostBody(request, requestCmd)

        body?.run {
            keys().forEach { key ->
                request.setParam(key, opt(key))
            }
        }

        // An unsuccessful response or a parse exception leaves signature null, so the callback
        // gets no ResultAPI and must treat null as failure.
        request.request { responseSignature ->
            var signature: String? = null
            if (responseSignature.response.isSuccess) {
                try {
                    signature = responseSignature.response.contentJSONObject.optString("signature")
                } catch (e: Exception) {
                    LoggerImpl.wL("create ResponseSignature Exception: $e, " + "\noriginal: ${responseSignature.response}")
                    LoggerImpl.wR("create ResponseSignature Exception: $e")
                }
            }
            mainHandler.post { callback(signature) }
        }
    }

    /**
     * 購入終了の最終確認
     * 決済(アイテムの購入)終了/検証等デバイス処理された受領証の送信, `FinalizePurchase`のレスポンスを受け取る
     */
    @WorkerThread
    suspend fun finalizePurchase(externalMarketPidType: String, productId: String
    ): Pair<ResultAPI, FinalizePurchase.FinalizePurchaseResponse> {
        // The receipt is a nested JSON object sent under KEY_hiveiap_receipt, with
        // externalMarketPidType under KEY_market_pid and productId under KEY_order_id; put errors
        // are swallowed, leaving the object partly filled.
        val body = JSONObject()
        runCatching {
            body.put(HiveKeys.KEY_market_pid, externalMarketPidType)
            body.put(HiveKeys.KEY_order_id, productId)
        }
        val request = Protocol { FinalizePurchase() }

        setBasePostBody(request, REQUEST_NETWORK_API.REQUEST_FINALIZE_PURCHASE)
        request.setParam(HiveKeys.KEY_hiveiap_receipt, body)
        // is_sandbox is true for every zone other than REAL.
        request.setParam(HiveKeys.KEY_is_sandbox, Configuration.zone != HiveZoneType.REAL)

        val finalizePurchase = request.request() as FinalizePurchase
        // Returns both the mapped ResultAPI and the raw response, so callers can read server
        // fields beyond the result code.
        return Pair(toResultAPI(finalizePurchase.response), finalizePurchase.response)
    }

    /**
     * 復元(Restore) Purchase
     * `RestorePurchase`のレスポンスを取得
     */
    @WorkerThread
    suspend fun restorePurchase(): Pair<ResultAPI, RestorePurchase.RestorePurchaseResponse> {
        val request = Protocol { RestorePurchase() }

        // Sends nothing beyond the base body and the sandbox flag.
        setBasePostBody(request, REQUEST_NETWORK_API.REQUEST_RESTORE_PURCHASE)
        request.setParam(HiveKeys.KEY_is_sandbox, Configuration.zone != HiveZoneType.REAL)

        val restore = request.request() as RestorePurchase
        return Pair(toResultAPI(restore.response), restore.response)
    }

    /**
     * Maps iapV4Result to ResultAPI: 0 and 1000537 become Success, -1 becomes a -5 network error
     * whose message carries the HTTP status, and every other value, including 1000006 and 1000802,
     * becomes -8 IAPV4ServerResponseError; e.g. result 42 with message "x" gives the message
     * "x(42)".
     */
    private fun toResultAPI(response: IapV4.IapV4Response): ResultAPI {
        return when (val iapV4Result = response.iapV4Result) {
            0, 1000537 -> ResultAPI(0, ResultAPI.Code.Success, "${response.iapV4ResultMsg}($iapV4Result)")
            -1 -> ResultAPI(-5, ResultAPI.Code.IAPV4NetworkError, "${response.result.message}(HttpStatus:${response.httpStatusCode})")
            1000006 -> ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, "${response.iapV4ResultMsg}($iapV4Result)")
            1000802 -> ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, "${response.iapV4ResultMsg}($iapV4Result)")
            else -> ResultAPI(-8, ResultAPI.Code.IAPV4ServerResponseError, "${response.iapV4ResultMsg}($iapV4Result)")
        }
    }

    /**
     * Runs on a new thread and calls back on that same thread, not the main one, so callers must
     * move to the UI themselves, as market does through mainHandler. The callback gets false if
     * the package com.android.vending is not installed, otherwise the result of
     * Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback: (isGooglePlayServicesAvailable: Boolean) -> Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        Thread {
            val packageManager: PackageManager = context.packageManager
            try {
                packageManager.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                return@Thread
            }
            Android.isGooglePlayServicesAvailable(context).apply {
                LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $this")
                callback(this)
            }
        }.start()
    }

    /**
     * Sets the fields shared by every request and must run before the call-specific params are
     * set. It returns the same protocol, which callers here ignore.
     */
    private fun setBasePostBody(protocol: Protocol<*>, godStoreApi: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")
        val did = HiveLifecycle.getAccount().did
        val account = HiveLifecycle.getAccount()
        protocol.setParam(HiveKeys.KEY_api, godStoreApi.value)
        // A selectedMarket of 0 is sent as JSON null rather than the number 0.
        protocol.setParam(HiveKeys.KEY_market_id, if (IapV4Impl.selectedMarket == 0) JSONObject.NULL else IapV4Impl.selectedMarket)
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)

        protocol.setParam(HiveKeys.KEY_vid, account.vid)
        // vid가 없고 uid가 있으면 current account가 uid account.
        if (account.vid.isNullOrBlank() && !account.uid.isNullOrBlank()) {
            // e.g. a blank vid with uid "123" sends "123" under both KEY_vid and KEY_uid.
            protocol.setParam(HiveKeys.KEY_vid, account.uid)
        }
        protocol.setParam(HiveKeys.KEY_uid, account.uid)
        protocol.setParam(HiveKeys.KEY_vid_sessionkey, account.vidSession)
        protocol.setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
        protocol.setParam(HiveKeys.KEY_api_ver, 2)
        // The OAuth token is set only when the account has one; otherwise the request is sent
        // without it.
        account.oauthToken?.also {
            protocol.setOauthToken(it)
        }
        return protocol
    }

    /**
     * Returns true for iapV4Result 0, 1000503 and 1000512, which tells purchase not to queue a
     * log; only 0 can send a revenue event, and only when a record exists and detailCode is below
     * 2000000. E.g. result 0 with detailCode 1999999 and a record sends the event, while
     * detailCode 2000000 skips it but still returns true.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, detailCode: Int, analyticsRevenue: Analytics.AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue: " +
                "iapV4Result: $iapV4Result, detailCode: $detailCode, \n " +
                "                                      $analyticsRevenue")
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue: " +
                "iapV4Result: $iapV4Result, detailCode: $detailCode, " +
                "analyticsRevenue: ${analyticsRevenue != null}")

        return when (iapV4Result) {
            0 -> {
                if (analyticsRevenue != null && detailCode < 2000000) {
                    AnalyticsImpl.sendRevenueEvent(analyticsRevenue)
                    LoggerImpl.d("[HiveIAPNetwork] sendAnalyticsRevenue: " +
                            "sent analytics revenue event.")
                } else {
                    LoggerImpl.d("[HiveIAPNetwork] sendAnalyticsRevenue: " +
                            "skip analytics revenue event.")
                }
                true
            }
            1000503, 1000512 -> { true }
            else -> { false }
        }
    }
}
