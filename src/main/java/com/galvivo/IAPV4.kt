/*
 * Exposes the in-app purchase API as one static facade: each public call logs its arguments,
 * forwards to the HiveIapV4 module looked up once through HiveModuleManager, then logs its return.
 * When that module is absent, calls that take a listener invoke it at once, on the caller's thread
 * and before the return log, with ResultAPI(-13, Code.CommonLibraryMissing) and null or zero data;
 * calls without a listener only log a warning. Results reach the game only through the nested
 * listener interfaces, carrying IAPV4Type, IAPV4Product and IAPV4Receipt values. IAPV4Product is
 * parsed from a product JSON string, and subscription calls take an IAPV4PurchaseParam built
 * through its Builder. Receipt subclasses supply the receipt text that setBypassInfo packs,
 * together with app, device, account and price fields, into a Base64 payload.
 */
package com.galvivo

import android.util.Base64
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

object IAPV4 {

	/**
	 * Used as the log tag by every apiCalledLog and apiReturnLog call below. For this object it
	 * evaluates to "IAPV4".
	 */
	@JvmStatic
	val TAG: String = IAPV4::class.java.simpleName

    /**
     * The lookup runs on first access and its result is cached for the object's lifetime, a null
     * result included. A module registered after the first IAPV4 call is therefore not seen. The
     * safe cast yields null, not an exception, if the registered object is not a HiveIapV4.
     */
    private val hiveIapV4: HiveIapV4? by lazy {
        HiveModuleManager.getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4
    }

    /**
     * Receives results from showCharge and getBalanceInfo. On the missing-module path, balance is
     * 0 alongside the failure result.
     */
    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?)
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    /**
     * On the missing-module path the list is null and balance is 0, so check the result before
     * reading either value.
     */
    interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    /**
     * On the missing-module path resultList has one entry per marketPid, or a single entry when
     * marketPidList is empty. The two lists can therefore differ in size.
     */
    interface IAPV4TransactionMultiFinishListener {
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    /**
     * The primary constructor takes explicit values with empty or zero defaults. The secondary
     * constructor parses a product JSON string. The fields declared in the body are filled only by
     * the JSON constructor or by direct assignment.
     */
    class IAPV4Product(
            var productType: String = "",
            var marketPid: String = "",
            var currency: String = "",
            var price: Double = 0.0,
            var displayPrice: String = "",
            var title: String = "",
            var description: String = "",
            var originalJson: String = ""
    ) : DataModel() {
        /**
         * Nothing in this class assigns it, so it stays empty unless set from outside. It is still
         * written by toJSON and toString.
         */
        var originalMarketJson: String = ""

        var displayOriginalPrice: String = ""
        var originalPrice: Double = 0.0

        var iconURL: String = ""

        var coinsReward: Int = 0

        /**
         * Blank input, text that is not a JSON object, and a missing or blank display_price all
         * throw JSONException. Every other key is optional: missing strings become "" through
         * optString, and missing numbers become 0.0 or 0.
         */
        constructor(jsonProductInfo: String) : this(
                productType = "",
                marketPid = "",
                currency = "",
                price = 0.0,
                displayPrice = "",
                title = "",
                description = "",
                originalJson = ""
        ) {
            if (jsonProductInfo.isBlank()) {
                throw JSONException("jsonProductInfo is null")
            } else {
                // The raw input text is kept verbatim in originalJson, separate from the parsed
                // fields.
                val json = JSONObject(jsonProductInfo.also { this.originalJson = it })
                this.productType = json.optString("product_type")
                this.marketPid = json.optString("market_pid")
                this.currency = json.optString("currency")
                this.price = json.optDouble("price", 0.0)
                // marketPid is assigned just above, so the error can name the product. For
                // example, {"market_pid":"gem_100"} with no display_price fails with
                // "jsonProductInfo (gem_100) display_price is empty.".
                this.displayPrice = json.optString("display_price").also { displayPrice ->
                    if (displayPrice.isBlank()) {
                        throw JSONException("jsonProductInfo ($marketPid) display_price is empty.")
                    }
                }
                this.title = json.optString("title")
                this.description = json.optString("description")

                // Both fields are optional and stay "" and 0.0 when the keys are absent.
                this.displayOriginalPrice = json.optString("display_original_price")
                this.originalPrice = json.optDouble("original_price", 0.0)

                // Read here from the key iconUrl, but toJSON writes it under iconURL.
                this.iconURL = json.optString("iconUrl")

                coinsReward = json.optInt("coins_reward")
            }
        }

        /**
         * Output keys are camelCase, and description is written as productDescription. They do not
         * match the snake_case keys the JSON constructor reads, so this output cannot be parsed
         * back by that constructor.
         */
        override fun toJSON() = JSONObject().apply {
            put("productType", productType)
            put("marketPid", marketPid)
            put("currency", currency)
            // org.json rejects NaN with a JSONException, so a NaN price is left out instead of
            // aborting the whole object. originalPrice below is guarded the same way.
            if (price.isNaN().not()) put("price", price)
            put("displayPrice", displayPrice)
            put("title", title)
            put("productDescription", description)
            put("originalJson", originalJson)
            put("originalMarketJson", originalMarketJson)
            put("displayOriginalPrice", displayOriginalPrice)
            if (originalPrice.isNaN().not()) put("originalPrice", originalPrice)
            put("iconURL", iconURL)
            put("coinsReward", coinsReward)
        }

        /**
         * Multi-line debug text. Note that the two original-price labels use snake_case while the
         * other labels use property names.
         */
        override fun toString(): String {

            val sbo = StringBuilder()
            sbo.append("[IAPV4Product]")
            sbo.append("\n    ").append("productType: ").append(productType)
            sbo.append("\n    ").append("marketPid: ").append(marketPid)
            sbo.append("\n    ").append("currency: ").append(currency)
            sbo.append("\n    ").append("price: ").append(price)
            sbo.append("\n    ").append("displayPrice: ").append(displayPrice)
            sbo.append("\n    ").append("title: ").append(title)
            sbo.append("\n    ").append("description: ").append(description)
            sbo.append("\n    ").append("display_original_price: ").append(displayOriginalPrice)
            sbo.append("\n    ").append("original_price: ").append(originalPrice)
            sbo.append("\n    ").append("iconURL: ").append(iconURL)
            sbo.append("\n    ").append("coinsReward: ").append(coinsReward)
            sbo.append("\n    ").append("originalMarketJson: ").append(originalMarketJson)
            sbo.append("\n")
            return sbo.toString()
        }
    }

    /**
     * The constructor is private, so instances come only from Builder.build(), which does no
     * validation. An unset marketPid arrives as "".
     */
    class IAPV4PurchaseParam private constructor(
            val marketPid: String,
            val oldMarketPid: String?,
            val iapPayload: String?,
            val offerToken: String?
    ) {

        /**
         * Null optional fields are written as empty strings, so all four keys are always present
         * in the string.
         */
        fun toJson() = JSONObject().run {
            put("marketPid", marketPid)
            put("oldMarketPid", oldMarketPid ?: "")
            put("iapPayload", iapPayload ?: "")
            put("offerToken", offerToken ?: "")
        }.toString()

        override fun toString(): String {
            return "[PurchaseParam]\n    marketPid: " + marketPid +
                    "\n    oldMarketPid: " + oldMarketPid +
                    "\n    iapPayload: " + iapPayload +
                    "\n    offerToken: " + offerToken + "\n"
        }


        /**
         * Starts with marketPid "" and the three optional fields null. Setters return the builder,
         * so calls can be chained before build().
         */
        class Builder {

            private var marketPid: String = ""
            private var oldMarketPid: String? = null
            private var iapPayload: String? = null
            private var offerToken: String? = null

            fun build(): IAPV4PurchaseParam {
                return IAPV4PurchaseParam(
                        marketPid = marketPid,
                        oldMarketPid = oldMarketPid,
                        iapPayload = iapPayload,
                        offerToken = offerToken
                )
            }



            fun getMarketPid(): String {
                return marketPid
            }

            fun setMarketPid(marketPid: String): Builder {
                this.marketPid = marketPid
                return this
            }

            fun getOldMarketPid(): String? {
                return oldMarketPid
            }

            fun setOldMarketPid(oldMarketPid: String?): Builder {
                this.oldMarketPid = oldMarketPid
                return this
            }

            fun getOfferToken(): String? {
                return offerToken
            }

            fun setOfferToken(offerToken: String?): Builder {
                this.offerToken = offerToken
                return this
            }

            fun getIapPayload(): String? {
                return iapPayload
            }

            fun setIapPayload(iapPayload: String?): Builder {
                this.iapPayload = iapPayload
                return this
            }

            /**
             * Missing keys become "" through optString rather than null. A builder filled from
             * JSON therefore holds empty strings where an unset builder holds null. If the text is
             * not valid JSON, the exception is swallowed before any field is assigned, and the
             * builder keeps its previous values.
             */
            fun setFromJson(source: String): Builder {
                try {
                    val json = JSONObject(source)
                    this.marketPid = json.optString("marketPid")
                    this.oldMarketPid = json.optString("oldMarketPid")
                    this.iapPayload = json.optString("iapPayload")
                    this.offerToken = json.optString("offerToken")
                } catch (t: Throwable) {}
                return this
            }

        }

    }

    /**
     * value is the numeric market id; setBypassInfo sends it as the market id, and findValue maps
     * it back to an entry. defaultDisplayName is the fallback shown to users.
     */
    enum class IAPV4Type(
            val value: Int,
            private val defaultDisplayName: String
    ) {

        NOT_SELECTED(0, "Unknown Store"),
        APPLE_APPSTORE(1, "Apple App Store"),
        GOOGLE_PLAYSTORE(2, "Google Play Store"),
        HIVE_LEBI(3, "Hive Lebi"),
        ONESTORE(4, "OneStore"),
        AMAZON_APPSTORE(5, "Amazon App Store"),
        SAMSUNG_GALAXYSTORE(6, "Samsung Galaxy Store"),
        HUAWEI_APPGALLERY(7, "Huawei App Gallery"),
        FUNTAP(8, "Funtap"),
        OPPO_APPMARKET(9, "OPPO App Market"),
        VIVO_APPSTORE(10, "VIVO App Store"),
        TENCENT_MYAPP(11, "Tencent Myapp"),
        XIAOMI_APPSTORE(12, "Xiaomi App Store"),
        HUAWEI_APPGALLERY_CHINA(13, "Huawei App Gallery China"),
        FACEBOOK_CLOUD_GAME(14, "Facebook Cloud Game"),
        HIVESTORE(15, "PG Payment"),
        STEAM(16, "Steam"),
        NOWGG(17, "Now.gg");

        // HIVESTORE 는 리소스에 정의된 이름이 있으면 그 이름을 사용한다.
        val displayName: String
            get() = when (value) {
                // when compares numeric ids, so only the entry whose value is 15 takes this
                // branch. A null resource lookup falls back to the constructor name.
                HIVESTORE.value -> Resource.getString("hive_iapv4_pg_payment") ?: defaultDisplayName
                else -> defaultDisplayName
            }

        /**
         * The id as decimal text; for example, value 3 gives "3".
         */
        val stringValue: String get() = value.toString()

        companion object {

            @JvmStatic
            fun findValue(marketId: Int) = values().find {
                it.value == marketId
            } ?: NOT_SELECTED

            // An unknown id therefore yields "Unknown Store", the NOT_SELECTED name.
            fun findDisplayName(marketId: Int) = findValue(marketId).displayName

        }

    }

    /**
     * Subclasses supply the receipt text, uniqueId, bypassInfo and purchase log. receiptLevel is
     * passed through unchanged into the bypass payload.
     */
    abstract class IAPV4Receipt(
            val type: IAPV4Type,
            val product: IAPV4Product,
            val receiptLevel: Int
    ) : DataModel() {
        /**
         * 복구된 녀석인가?
         */
        open val isRestore get() = true

        /**
         * Defaults to one unit. Subclasses may override it, which changes revenue and the quantity
         * in the bypass payload.
         */
        open val quantity: Int = 1
        /**
         * Recomputed on every read from the product price. For example, price 1.99 with quantity 3
         * gives about 5.97 in double arithmetic.
         */
        val revenue get() = product.price * quantity.toDouble()
        open var iapPayload: String? = null

        /**
         * Captured when the receipt is constructed, by calling HiveLifecycle.getAccount() at that
         * moment. setBypassInfo reads did, vid, vidType, uid and accountUuid from it.
         */
        open val account: HiveLifecycle.HiveAccount = HiveLifecycle.getAccount()

        abstract var bypassInfo: String

        abstract val uniqueId: String

        /**
         * Read by setBypassInfo, toJSON and toString, so subclasses must have it available before
         * any of these is called.
         */
        abstract val hiveiapReceipt: String

        /**
         * Each subclass builds its own log object. Nothing in this class calls it.
         */
        abstract fun getPurchaseLog(): JSONObject

        // 실패하면 빈 JSON 을 Base64 로 인코딩해 반환한다.
        fun setBypassInfo(): String =
                runCatching {
                    // Despite its name, the function assigns nothing: it returns the encoded text,
                    // and the caller decides where to keep it. request_type is 2 when isRestore is
                    // true and 1 otherwise; isRestore is true unless a subclass overrides it.
                    JSONObject().apply {
                        put(HiveKeys.KEY_market_id, type.value)
                        put(HiveKeys.KEY_appid, Configuration.appId)
                        put(HiveKeys.KEY_appversion, Android.appVersion)
                        // The display version is filled with the same Android.appVersion value as
                        // the field above.
                        put(HiveKeys.KEY_app_version_display, Android.appVersion)
                        put(HiveKeys.KEY_did, account.did)
                        put(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                        put(HiveKeys.KEY_country, Android.country)
                        put(HiveKeys.KEY_language, Android.language)
                        put(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                        put(HiveKeys.KEY_vid, account.vid)
                        put(HiveKeys.KEY_vid_type, account.vidType)
                        put(HiveKeys.KEY_uid, account.uid)
                        put(HiveKeys.KEY_server_id, Configuration.serverId)
                        put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                        put(HiveKeys.KEY_os_version, Android.OSVersion)
                        put(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                        put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                        // price and original_price come straight from the product. For example,
                        // price 2.5 with quantity 2 sends revenue 5.0 below.
                        put(HiveKeys.KEY_price, product.price)
                        put(HiveKeys.KEY_original_price, product.originalPrice)
                        put(HiveKeys.KEY_currency, product.currency)
                        put(HiveKeys.KEY_market_pid, product.marketPid)
                        put(HiveKeys.KEY_hiveiap_receipt, hiveiapReceipt)
                        put(HiveKeys.KEY_receipt_level, receiptLevel)
                        put(HiveKeys.KEY_hive_timezone, Configuration.timezone)
                        put(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                        put(HiveKeys.KEY_quantity, quantity)
                        put(HiveKeys.KEY_iap_payload, iapPayload)
                        put(HiveKeys.KEY_account_uuid, account.accountUuid)
                        put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
                        put(HiveKeys.KEY_product_type, product.productType)
                        put(HiveKeys.KEY_revenue, revenue)
                    }
                }.getOrDefault(JSONObject()).toString().toByteArray(Charsets.UTF_8).let {
                    Base64.encodeToString(it, Base64.NO_WRAP)
                }

        /**
         * If any put throws, the stack trace is printed and the partly filled object is returned
         * instead of propagating the error.
         */
        override fun toJSON(): JSONObject {
            val json = JSONObject()
            return try {
                json.apply {
                    // The enum constant name, not the numeric market id that the bypass payload
                    // uses.
                    put("type", type.name)
                    put("product", product.toJSON())
                    put("quantity", quantity)
                    put("revenue", revenue)
                    // With Android's org.json, putting null removes the key, so a null iapPayload
                    // is simply absent from the output.
                    put("iapPayload", iapPayload)
                    put("hiveiapReceipt", hiveiapReceipt)
                    // bypassInfo is included here, but toString below leaves it out along with the
                    // account fields.
                    put("bypassInfo", bypassInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                json
            }
        }

        override fun toString(): String {
            return "[IAPV4Receipt " + type + "]\n    type: " + type +
                    "\n    product: " + product +
                    "\n    quantity: " + quantity +
                    "\n    revenue: " + revenue +
                    "\n    iapPayload: " + iapPayload +
                    "\n    hiveiapReceipt: " + hiveiapReceipt + "\n"
        }
    }

    /**
     *
     * @brief 유저 계정에 대한 랜덤한 고유값을 전달할 수 있다.
     */
    @JvmStatic
    fun setUid(uid: String?) {
        // Writes directly onto the account object returned by HiveLifecycle.getAccount() and does
        // not use the IapV4 module, so it works even when that module is missing.
        HiveLifecycle.getAccount().uid = uid
    }

    /**
     *
     * @brief 레비 결제 시 사용할 Wechat AppId 를 설정한다.
     */
    @JvmStatic
    fun setWechatAppId(wechatAppId: String?) {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.also {
            // A null id is turned into "" before it reaches the payment module.
            it.setWechatAppId(wechatAppId ?: "")
        } ?: run {
            // Only a warning is logged; the id is not stored anywhere else.
            LoggerImpl.w("MarketLebi Library Missing.")
        }
    }

    /**
     *
     * @brief 레비 결제 시 설정한 Wechat AppId 를 반환한다. 없으면 빈 문자열을 반환한다.
     */
    @JvmStatic
    fun getWechatAppId(): String {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.wechatAppId?.let {
            return it
        }
        // This path runs when the module is missing and also when the module returns a null id.
        // Both cases yield "".
        LoggerImpl.w("MarketLebi Library Missing.")
        return ""
    }

    /**
     *
     * @brief 레비 결제 시 사용할 Wechat PaymentKey 를 설정한다.
     */
    @JvmStatic
    fun setWechatPaymentKey(wechatPaymentKey: String?) {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.setWechatPaymentKey(
            wechatPaymentKey ?: ""
        ) ?: run {
            // Only a warning is logged; the key is not stored anywhere else.
            LoggerImpl.w("MarketLebi Library Missing.")
        }
    }

    /**
     *
     * @brief 레비 결제 시 설정한 Wechat PaymentKey 를 반환한다. 없으면 빈 문자열을 반환한다.
     */
    @JvmStatic
    fun getWechatPaymentKey(): String {
        (HiveModuleManager.getHiveModule(MarketLebi::class.java.name) as? MarketLebi)?.wechatPaymentKey?.let {
            return it
        }
        // Like getWechatAppId, this also covers a module that returns a null key.
        LoggerImpl.w("MarketLebi Library Missing.")
        return ""
    }

    /**
     * @brief MarketInfoListener.onIAPV4MarketInfo 콜백 구현을 통해,
     * 게임에서 유저에게 보여줄 만한 장터 목록을 가져온다.
     */
    @JvmStatic
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // also returns the module itself, so the elvis branch runs only when hiveIapV4 is null,
        // never because of anything the forwarded call returns. Every listener method below relies
        // on this shape.
        hiveIapV4?.also {
            it.showMarketSelection(listener)
        } ?: run {
            // The failure is delivered synchronously, before apiReturnLog, with a null market
            // list.
            listener.onIAPV4MarketInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * @brief 결제에 사용할 마켓을 설정한다.
     */
    @JvmStatic
    fun setMarketSelection(type: IAPV4Type) {
        // Reading displayName performs a resource lookup for the entry with id 15.
        LoggerImpl.apiCalledLog(TAG, "IAPV4Type = ${type.displayName}")
        hiveIapV4?.also {
            it.setMarketSelection(type)
        } ?: run {
            // With no module and no listener, the selection is dropped after this warning.
            LoggerImpl.w("IapV4 Library Missing.")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 선택된 마켓을 반환한다. 라이브러리가 없으면 [IAPV4Type.NOT_SELECTED] 를 반환한다.
     */
    @JvmStatic
    fun getSelectedMarket(): IAPV4Type {
        LoggerImpl.apiCalledLog(TAG, "")
        // Falls back to NOT_SELECTED only when no module is present.
        val res = hiveIapV4?.getSelectedMarket() ?: run {
            LoggerImpl.w("IapV4 Library Missing.")
            IAPV4Type.NOT_SELECTED
        }
        LoggerImpl.apiReturnLog(TAG, "getSelectedMarket : ${res}")
        return res
    }

    /**
     * @brief 계정 UUID 를 반환한다. 라이브러리가 없으면 null 을 반환한다.
     */
    @JvmStatic
    fun getAccountUuid(): String? {
        LoggerImpl.apiCalledLog(TAG, "")
        // Checked explicitly, so the missing-module case returns null before apiReturnLog is
        // written.
        if (hiveIapV4 == null) {
            LoggerImpl.w("IapV4 Library Missing.")
            return null
        }
        val res = hiveIapV4?.getAccountUuid()
        LoggerImpl.apiReturnLog(TAG, "getAccountUuid : ${res}")
        return res
    }

    /**
     * @brief IAPV4MarketInfoListener.onIAPV4MarketInfo 콜백 구현을 통해,
     * 마켓 연결 결과를 전달받는다.
     */
    @JvmStatic
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            it.marketConnect(listener)
        } ?: run {
            // Same fallback as showMarketSelection: failure result with a null list.
            listener.onIAPV4MarketInfo(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 프로모션 구매에 사용할 marketPid 를 설정한다.
     */
    @JvmStatic
    fun setPromotePurchaseMarketPid(marketPID: String) {
        LoggerImpl.apiCalledLog(TAG, "marketPID : $marketPID")
        hiveIapV4?.also {
            it.setPromotePurchaseMarketPid(marketPID)
        } ?: run {
            // The pid is dropped after this warning; checkPromotePurchase will then report the
            // missing-module failure as well.
            LoggerImpl.w("IapV4 Library Missing.")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief IAPV4CheckPromotePurchaseListener.onIAPV4CheckPromotePurchase 콜백 구현을 통해,
     * 프로모션 구매에 대한 정보를 가져온다.
     */
    @JvmStatic
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            it.checkPromotePurchase(listener)
        } ?: run {
            // The fallback passes a null marketPid, so listeners must handle null.
            listener.onIAPV4CheckPromotePurchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief IAPV4ProductInfoListener.onIAPV4ProductInfo 콜백 구현을 통해,
     * 게임에서 사용할 마켓 별 인앱생산품의 정보를 가져온다.
     * - 매개변수 marketPidList: 마켓에 등록되어 있는 실제 결제ID 값을 가져오길 원하는 생산품들
     */
    @JvmStatic
    fun getMarketProductInfo(marketPidList: ArrayList<String>?, listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // marketPidList is forwarded as given, null included. Only the listener is logged, not
            // the list.
            it.getMarketProductInfo(marketPidList, listener)
        } ?: run {
            listener.onIAPV4ProductInfo(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null,
                0
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief IAPV4ProductInfoListener.onIAPV4ProductInfo 콜백 구현을 통해,
     * 게임에서 사용할 마켓 별 인앱생산품의 정보를 가져온다.
     */
    @JvmStatic
    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // Same forwarding and fallback as getMarketProductInfo, but without a pid list.
            it.getProductInfo(listener)
        } ?: run {
            listener.onIAPV4ProductInfo(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null,
                0
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief IAPV4ProductInfoListener.onIAPV4ProductInfo 콜백 구현을 통해,
     * 게임에서 사용할 마켓 별 구독 상품의 정보를 가져온다.
     */
    @JvmStatic
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // Subscription variant of getProductInfo. Its fallback is identical.
            it.getSubscriptionProductInfo(listener)
        } ?: run {
            listener.onIAPV4ProductInfo(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"),
                null,
                0
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 결제 호출 메소드
     * - 매개변수
     *
     * String marketPid : 마켓에 등록되어 있는 실제 결제ID 값
     *
     * String iapPayload : 게임 운영자가 게임 구매 정보 동기화를 위해 사용하고자 하는 문자열.
     */
    @JvmStatic
    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(
                TAG, String.format(
                "marketPid = %s, iapPayload = %s, listener = %s",
                marketPid, iapPayload, listener
        )
        )
        hiveIapV4?.also {
            // Convenience overload that always requests a quantity of 1.
            it.purchase(marketPid, iapPayload, 1, listener)
        } ?: run {
            listener.onIAPV4Purchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4PurchaseListener) {
        // Unlike the overload above, the listener is not included in the log line.
        LoggerImpl.apiCalledLog(
                TAG, "marketPid = ${marketPid}, iapPayload = ${iapPayload}, quantity = $quantity"
        )
        hiveIapV4?.also {
            // quantity is forwarded without a range check.
            it.purchase(marketPid, iapPayload, quantity, listener)
        } ?: run {
            listener.onIAPV4Purchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 구독 상품 결제 호출 메소드
     */
    @JvmStatic
    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        // The param's toString logs every field, iapPayload included.
        LoggerImpl.apiCalledLog(TAG, param.toString())
        hiveIapV4?.also {
            it.purchaseSubscription(param, listener)
        } ?: run {
            listener.onIAPV4Purchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        // Only the payload length is logged. For example, "abc" logs 3, and a null payload logs an
        // empty string.
        LoggerImpl.apiCalledLog(
                TAG, String.format(
                "marketPid = %s, iapPayload = %s, listener = %s",
                marketPid, iapPayload?.run { length } ?: "", listener
        )
        )
        // offerToken is left null, so this is the same as calling purchaseSubscription with a
        // builder-made param that has no offer token.
        val param =
                IAPV4PurchaseParam.Builder().setMarketPid(marketPid).setOldMarketPid(oldMarketPid).setIapPayload(iapPayload)
                        .build()
        hiveIapV4?.also {
            it.purchaseSubscription(param, listener)
        } ?: run {
            listener.onIAPV4Purchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 복원 대상 리시트 목록을
     * [IAPV4RestoreListener.onIAPV4Restore] 로 전달한다.
     */
    @JvmStatic
    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // Restore results arrive as a receipt list; the fallback passes null instead of an
            // empty list.
            it.restore(listener)
        } ?: run {
            listener.onIAPV4Restore(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 구독 상품의 복원 대상 리시트 목록을
     * [IAPV4RestoreListener.onIAPV4Restore] 로 전달한다.
     */
    @JvmStatic
    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // Subscription variant of restore, with the same null-list fallback.
            it.restoreSubscription(listener)
        } ?: run {
            listener.onIAPV4Restore(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 결제 호출 메소드
     * - 매개변수
     *
     * String marketPid : 마켓에 등록되어 있는 실제 결제ID 값
     *
     * String iapPayload : 게임 운영자가 게임 구매 정보 동기화를 위해 사용하고자 하는 문자열.
     */
    @JvmStatic
    fun voidPurchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        refundIndex: Int,
        listener: IAPV4PurchaseListener
    ) {
        val apiLog = "marketPid = " + marketPid +
                ", iapPayload = " + iapPayload +
                ", quantity = " + quantity +
                ", refundIndex = " + refundIndex
        LoggerImpl.apiCalledLog(TAG, apiLog)

        hiveIapV4?.also {
            // refundIndex and quantity are forwarded unchanged, without range checks.
            it.voidPurchase(marketPid, iapPayload, quantity, refundIndex, listener)
        } ?: run {
            listener.onIAPV4Purchase(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 복원 대상 리시트 목록을
     * [IAPV4RestoreListener.onIAPV4Restore] 로 전달한다.
     */
    @JvmStatic
    fun voidRestore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // The fallback matches restore: failure result and a null list.
            it.voidRestore(listener)
        } ?: run {
            listener.onIAPV4Restore(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), null)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 결제후 인벤토리에 생산품을 추가한 다음 마지막으로 호출하는 메소드.
     */
    @JvmStatic
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))
        hiveIapV4?.also {
            it.transactionFinish(marketPid, listener)
        } ?: run {
            // The fallback echoes the caller's marketPid, so the listener can tell which pid
            // failed.
            listener.onIAPV4TransactionFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), marketPid)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 여러 marketPid 에 대해 [transactionFinish] 를 수행한다.
     * 라이브러리가 없으면 marketPid 마다 에러 결과를 하나씩 전달한다.
     */
    @JvmStatic
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            // The whole list goes to the module in one call. The per-pid fallback below is built
            // only when the module is missing.
            it.transactionMultiFinish(marketPidList, listener)
        } ?: run {
            // For example, ["a","b","c"] yields three failure results. An empty list still yields
            // one, so the listener never receives an empty result list on this path.
            var resultList: ArrayList<ResultAPI> = ArrayList<ResultAPI>()
            if (marketPidList.isNotEmpty()) {
                marketPidList.forEach {
                    resultList.add(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"))
                }
            } else {
                resultList.add(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"))
            }
            // The caller's own list is passed back unchanged alongside the generated results.
            listener.onIAPV4TransactionMultiFinish(resultList, marketPidList)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 결제후 인벤토리에 생산품을 추가한 다음 마지막으로 호출하는 메소드.
     */
    @JvmStatic
    fun voidTransactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("marketPid = %s listener = %s", marketPid, listener))
        hiveIapV4?.also {
            it.voidTransactionFinish(marketPid, listener)
        } ?: run {
            // Same echo-back fallback as transactionFinish.
            listener.onIAPV4TransactionFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), marketPid)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @brief 충전 화면을 보여주고 잔액 정보를 전달한다.
     */
    @JvmStatic
    fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            it.showCharge(listener)
        } ?: run {
            // A balance of 0 here carries no information; only the result code tells it apart from
            // a real zero balance.
            listener.onIAPV4Balance(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), 0)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        hiveIapV4?.also {
            it.getBalanceInfo(listener)
        } ?: run {
            // Same fallback as showCharge: failure result and balance 0.
            listener.onIAPV4Balance(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4"), 0)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // 라이브러리가 없으면 callback 에 -97 을 전달한다.
    @JvmStatic
    fun showInAppMessages(messageType: Int, callback: ((Int) -> Unit)? = null) {
        LoggerImpl.apiCalledLog(TAG, "")
        // messageType is forwarded unchecked. Because callback defaults to null, a call without
        // one only logs on the missing-module path. From Java, @JvmStatic without @JvmOverloads
        // means both arguments must be passed.
        hiveIapV4?.also {
            it.showInAppMessages(messageType, callback)
        } ?: run {
            LoggerImpl.w("IapV4 Library Missing.")
            callback?.invoke(-97)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
