/*
 * Base class for store tests. A signed-in game puts its products on the backend and reaches the
 * store through IAPV4, and each helper turns one listener-based IAPV4 call into a blocking call
 * that returns the result and its payload. A test usually calls connect, then productInfo, then
 * purchase or restore, and finally transactionFinish.
 */
package com.galvivo.iapv4

import com.galvivo.AuthV4
import com.galvivo.Game
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import com.galvivo.core.Configuration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/**
 * A signed-in game ([Game]) with a shop: the app sells [gem] (consumable) and [vip] (subscription) once [sell] is
 * called: ids new in each test, since the billing stand-in keeps what it sold for the whole run.
 */
abstract class IapGame : Game() {
    /**
     * Eight characters of a random UUID make the product ids unique in each test instance.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    val gem = "gem.$tag"
    val vip = "vip.$tag"
    /**
     * Read from Configuration on every access rather than copied, so it always matches the current
     * app id.
     */
    val app get() = Configuration.appId
    /**
     * The player id as a string, in the form the backend uses for purchase records.
     */
    val vid get() = "${player.playerId}"

    /** The app sells [gem] and [vip] (and the other consumables named). */
    fun sell(vararg consumables: String) {
        (listOf(gem) + consumables).forEach { backend.iapV4.addProduct(app, it, "consumable", 1.99) }
        // The subscription is always added, at 4.99, whatever consumables are named.
        backend.iapV4.addProduct(app, vip, "subscription", 4.99)
    }

    /** Sells the products and connects the store, as a game does before it shows its shop. */
    fun connect(vararg consumables: String) {
        // Products are put on the backend before connecting, because connecting fails for an app
        // that sells nothing (see MarketTest).
        sell(*consumables)
        val (result, markets) = marketConnect()
        assertTrue("marketConnect: $result", result.isSuccess)
        // Only Google Play is expected as a connected store.
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), markets)
    }

    /**
     * Yields the result together with the list of connected stores, which can be null.
     */
    fun marketConnect() = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>> { done ->
        IAPV4.marketConnect(marketListener(done))
    }

    /**
     * Shared by marketConnect and showMarketSelection, which answer through the same listener
     * type.
     */
    fun marketListener(done: (Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>) -> Unit) = object : IAPV4.IAPV4MarketInfoListener {
        override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) = done(result to iapV4TypeList)
    }

    fun productInfo(subscription: Boolean = false) = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?>> { done ->
        val listener = object : IAPV4.IAPV4ProductInfoListener {
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
        }
        // One listener serves both queries; the balance argument is dropped.
        if (subscription) IAPV4.getSubscriptionProductInfo(listener) else IAPV4.getProductInfo(listener)
    }

    fun purchaseListener(done: (Pair<ResultAPI, IAPV4.IAPV4Receipt?>) -> Unit) = object : IAPV4.IAPV4PurchaseListener {
        override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) = done(result to iapV4Receipt)
    }

    /**
     * Buys one unit with no payload by default; the result and receipt come back as a pair.
     */
    fun purchase(marketPid: String, payload: String? = null, quantity: Int = 1) = TestHost.await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
        IAPV4.purchase(marketPid, payload, quantity, purchaseListener(done))
    }

    fun purchaseSubscription(marketPid: String, payload: String? = null) = TestHost.await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
        IAPV4.purchaseSubscription(IAPV4.IAPV4PurchaseParam.Builder().setMarketPid(marketPid).setIapPayload(payload).build(), purchaseListener(done))
    }

    /**
     * Restores either consumable or subscription purchases with the same listener shape.
     */
    fun restore(subscription: Boolean = false) = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?>> { done ->
        val listener = object : IAPV4.IAPV4RestoreListener {
            override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) = done(result to iapv4ReceiptList)
        }
        if (subscription) IAPV4.restoreSubscription(listener) else IAPV4.restore(listener)
    }

    /**
     * Yields only the result; the product id echoed back is ignored.
     */
    fun transactionFinish(marketPid: String) = TestHost.await<ResultAPI> { done ->
        IAPV4.transactionFinish(marketPid, object : IAPV4.IAPV4TransactionFinishListener {
            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) = done(result)
        })
    }
}
