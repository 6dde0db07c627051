/*
 * Keeps a file-backed cache of store market lists, per-market product info and product lists, and
 * reconciles each server response with it. All entries live in one CacheProperty, keyed by strings
 * from CachedSpec.toSpecString, and each path that changes entries calls writeProperties
 * afterwards. A changed market update date or changed market products drops that market's product
 * entries through removeCachedProducts. An unchanged product update date lets the cached product
 * list stand in for the response, and the getters remove any stored value that fails to parse.
 */
package com.galvivo.iapv4

import com.galvivo.base.CacheProperty
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.similar
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

internal object IapV4NetworkCache {
    private const val iapv4CacheFileName = "hiveiapv4cache.dat"
    /**
     * Single store for every key below; removeCachedProducts makes three removals before one
     * writeProperties call.
     */
    private var iapv4CacheProperty = CacheProperty(iapv4CacheFileName)

    private const val CACHED_MARKETS = "iapv4.cached_markets"
    private const val CACHED_MARKET_PRODUCTS = "iapv4.cached_market_products"
    private const val CACHED_PRODUCT_PRODUCTS = "iapv4.cached_product_products"
    private const val CACHED_PRODUCT_UPDATE_DATE = "iapv4.cached_product_update_date"

    fun compareMarketList(cachedSpec: CachedSpec, responseMarketJsonArray: JSONArray?): JSONArray? {
        // A null response returns null without touching the stored market list.
        responseMarketJsonArray ?: run {
            LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList responseMarketJsonList is null")
            return null
        }

        val cachedMarkets = getCachedMarkets(cachedSpec)

        for (i in 0 until responseMarketJsonArray.length()) {
            // With no cached list every entry is skipped, so the response is stored exactly as
            // received.
            if (cachedMarkets == null) continue
            // A failure on one response entry is logged and the loop moves on, leaving that entry
            // as received.
            kotlin.runCatching {
                val responseMarketId = responseMarketJsonArray.getJSONObject(i).optInt("market_id")
                val responseUpdateDate = responseMarketJsonArray.getJSONObject(i).optString("update_date")

                for (j in 0 until (cachedMarkets?.length() ?: 0)) {
                    val cachedMarketId = cachedMarkets?.optJSONObject(j)?.optInt("market_id")
                    val cachedUpdateDate = cachedMarkets?.optJSONObject(j)?.optString("update_date")
                    val cachedMarketPidList = cachedMarkets?.optJSONObject(j)?.optJSONArray("market_pid_list") ?: JSONArray()
                    val cachedMarketSubsPidList = cachedMarkets?.optJSONObject(j)?.optJSONArray("market_subs_pid_list") ?: JSONArray()

                    // Example: a response entry with market_id 2 and update_date X, matched
                    // against a cached entry with market_id 2, update_date X and a
                    // market_pid_list, gains the cached pid lists; with a cached date of Y, the
                    // products cached for market 2 are removed instead.
                    if (responseMarketId != cachedMarketId) {
                        continue
                    } else {
                        // Unchanged market keeps its cached pid lists; otherwise its cached products are dropped
                        if (responseUpdateDate.isNullOrBlank() || responseUpdateDate != cachedUpdateDate) {
                            // copy switches the market id so the removal targets this response
                            // market's product keys rather than those of the caller spec's market.
                            removeCachedProducts(cachedSpec.copy(marketId = responseMarketId))
                        } else {
                            responseMarketJsonArray.getJSONObject(i).put("market_pid_list", cachedMarketPidList)
                            responseMarketJsonArray.getJSONObject(i).put("market_subs_pid_list", cachedMarketSubsPidList)
                        }
                    }
                }
            }.onFailure { exception ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] compareMarketList exception: ${exception}")
            }
        }

        // The merged response replaces the cached list, so pid lists carried over above survive
        // for the next comparison.
        iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_MARKETS), responseMarketJsonArray.toString())
        iapv4CacheProperty.writeProperties()
        LoggerImpl.d("[HiveIAPV4NetworkCache] compared MarketList: ${responseMarketJsonArray}")

        return responseMarketJsonArray
    }

    fun compareMarketProducts(cachedSpec: CachedSpec, marketProductInfo: JSONObject?) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts \nmarketProductInfo: ${marketProductInfo}\n")
        // A null info drops all product entries for the spec and returns before storing anything.
        if (marketProductInfo == null) {
            removeCachedProducts(cachedSpec)
            return
        } else {
            // Compared with the previously stored info, which is null when absent or unparsable.
            val isSimilar = marketProductInfo.similar(getCachedMarketProducts(cachedSpec))
            LoggerImpl.d("[HiveIAPV4NetworkCache] compareMarketProducts isSimilar: $isSimilar")
            if (isSimilar.not()) {
                removeCachedProducts(cachedSpec)
            }
        }
        // Non-null info is stored after any removal, so the next call compares against it.
        iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS), marketProductInfo.toString())
        iapv4CacheProperty.writeProperties()
    }

    fun compareProductProducts(cachedSpec: CachedSpec, responseProducts: JSONArray?, responseUpdateDate: String): JSONArray? {
        var products = responseProducts

        LoggerImpl.d("[HiveIAPV4NetworkCache] compareProductProducts \nresponseProducts: ${products}\nresponseUpdateDate: ${responseUpdateDate}\n")

        val cachedProducts = getCachedProductProducts(cachedSpec)
        val cachedUpdateDate = getCachedProductUpdateDate(cachedSpec)

        // Cache miss: a blank date, a changed date or no stored list. Example: response date X,
        // with stored date X and a stored list, returns the stored list and ignores
        // responseProducts.
        if (responseUpdateDate.isBlank() || responseUpdateDate != cachedUpdateDate || cachedProducts == null) {
            // An empty or null response is returned but not stored, leaving the older entries in
            // place.
            if ((products?.length() ?: 0) > 0) {
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS), products.toString())
                iapv4CacheProperty.setValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE), responseUpdateDate)
                iapv4CacheProperty.writeProperties()
            }
        } else {
            products = cachedProducts
        }

        return products
    }

    fun getCachedMarketProducts(cachedSpec: CachedSpec): JSONObject? {
        val specString = cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS)
        // Null when the key is absent; a value that fails to parse is removed and persisted so it
        // isn't parsed again, and null is returned.
        return iapv4CacheProperty.getValue(specString)?.let { propertyValue ->
            kotlin.runCatching {
                JSONObject(propertyValue)
            }.onFailure { exception ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketProducts exception: ${exception}")
                iapv4CacheProperty.removeValue(specString)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { marketProducts ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketProducts: ${marketProducts}")
            }
        }
    }

    fun getCachedMarketUpdateDate(cachedSpec: CachedSpec): JSONArray? {
        return runCatching {
            // The array is parsed fresh from the stored string, so removing the pid lists changes
            // only the returned copy, leaving each market's id and update date.
            getCachedMarkets(cachedSpec)?.also { markets ->
                (0 until markets.length()).forEach { i ->
                    markets.optJSONObject(i)?.apply {
                        remove("market_pid_list")
                        remove("market_subs_pid_list")
                    }
                }
            }
        }.onFailure { exception ->
            LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate  exception: ${exception}")
        }.getOrNull().also { markets ->
            LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarketUpdateDate: ${markets}")
        }
    }

    /**
     * Same parse-or-remove handling as getCachedMarketProducts, under the market-list key that has
     * no market id.
     */
    fun getCachedMarkets(cachedSpec: CachedSpec): JSONArray? {
        val specString = cachedSpec.toSpecString(CACHED_MARKETS)
        return iapv4CacheProperty.getValue(specString)?.let { propertyValue ->
            kotlin.runCatching {
                JSONArray(propertyValue)
            }.onFailure { exception ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedMarkets exception: ${exception}")
                iapv4CacheProperty.removeValue(specString)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { markets ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedMarkets: ${markets}")
            }
        }
    }

    /**
     * Same parse-or-remove handling; compareProductProducts returns this list when the product
     * update date is unchanged.
     */
    fun getCachedProductProducts(cachedSpec: CachedSpec): JSONArray? {
        val specString = cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS)
        return iapv4CacheProperty.getValue(specString)?.let { propertyValue ->
            kotlin.runCatching {
                JSONArray(propertyValue)
            }.onFailure { exception ->
                LoggerImpl.w("[HiveIAPV4NetworkCache] getCachedProductProducts exception: ${exception}")
                iapv4CacheProperty.removeValue(specString)
                iapv4CacheProperty.writeProperties()
            }.getOrNull().also { products ->
                LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductProducts: ${products}")
            }
        }
    }

    /**
     * Returns the raw stored string, null when absent; compareProductProducts compares it with the
     * response date.
     */
    fun getCachedProductUpdateDate(cachedSpec: CachedSpec): String? {
        val specString = cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE)
        return iapv4CacheProperty.getValue(specString).also { cachedDate ->
            LoggerImpl.d("[HiveIAPV4NetworkCache] getCachedProductUpdateDate: ${cachedDate}")
        }
    }

    /**
     * Removes the market products, product list and product update date for this spec's market,
     * leaving the market list, then persists once.
     */
    fun removeCachedProducts(cachedSpec: CachedSpec) {
        LoggerImpl.d("[HiveIAPV4NetworkCache] removeCachedProducts")
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_MARKET_PRODUCTS))
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_PRODUCTS))
        iapv4CacheProperty.removeValue(cachedSpec.toSpecString(CACHED_PRODUCT_UPDATE_DATE))
        iapv4CacheProperty.writeProperties()
    }

    /**
     * Default arguments are evaluated each time a spec is built, so a spec made before the
     * selected market or country changes keeps the old values.
     */
    data class CachedSpec(
        val appId: String = Configuration.appId,
        val marketId: Int = IapV4Impl.selectedMarket,
        val hiveCountry: String = Configuration.hiveCountry,
        val pidType: String
    ) {
        init {
            LoggerImpl.dL("[HiveIAPV4NetworkCache] create CachedSpec: ${this}")
            LoggerImpl.dR("[HiveIAPV4NetworkCache] create CachedSpec")
        }

        // The market list key is shared across markets, so it leaves out the market id
        fun toSpecString(name: String): String {
            // Example: name CACHED_PRODUCT_PRODUCTS with appId a, marketId 3, hiveCountry kr and
            // pidType p gives iapv4.cached_product_products_a_3_kr_p.
            return if (name == CACHED_MARKETS) {
                "${CACHED_MARKETS}_${appId}_${hiveCountry}_${pidType}"
            } else {
                "${name}_${appId}_${marketId}_${hiveCountry}_${pidType}"
            }
        }

        /**
         * Replaces the data class default with the four fields joined by underscores, which is
         * what the init log prints.
         */
        override fun toString(): String {
            return buildString {
                append(appId)
                append("_")
                append(marketId)
                append("_")
                append(hiveCountry)
                append("_")
                append(pidType)
            }
        }
    }
}
