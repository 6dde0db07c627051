/*
 * Checks how product lists are fetched for consumables and subscriptions. getProductInfo connects
 * the store itself when needed, so the first test calls only sell(). getMarketProductInfo is shown
 * to be refused for Google Play, and an app with no products gets no list at all.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.ResultAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** getProductInfo, getSubscriptionProductInfo, getMarketProductInfo. */
@RunWith(StartupRobolectricTestRunner::class)
class ProductInfoTest : IapGame() {

    @Test
    fun productInfoConnectsTheStoreAndAnswersWhatTheAppSellsThere() {
        sell()
        val (result, products) = productInfo()
        assertTrue("$result", result.isSuccess)
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
        // The consumable query returns only gem; vip is a subscription and is not listed here.
        val product = products!!.single()
        assertEquals(gem to "consumable", product.marketPid to product.productType)
        assertTrue(product.displayPrice.isNotBlank())
        // The raw store JSON is used as the assertion message, so a failure shows it, and it must
        // mention the product id.
        assertTrue(product.originalMarketJson, product.originalMarketJson.contains(gem))

        val (subsResult, subscriptions) = productInfo(subscription = true)
        assertTrue("$subsResult", subsResult.isSuccess)
        // The subscription query returns only vip.
        assertEquals(listOf(vip to "subscription"), subscriptions!!.map { it.marketPid to it.productType })

        // the store's own catalogue query is not offered for Google Play
        val (marketResult, marketProducts) = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?>> { done ->
            IAPV4.getMarketProductInfo(arrayListOf(gem), object : IAPV4.IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) = done(result to iapV4ProductList)
            })
        }
        // getMarketProductInfo is refused with IAPV4NotSupportedMarket and a null list.
        assertEquals(Code.IAPV4NotSupportedMarket, marketResult.code)
        assertNull(marketProducts)
    }

    @Test
    fun productInfoOfAnAppThatSellsNothingAnswersNoList() {
        val (result, products) = productInfo()
        // With nothing sold, the implicit connect fails, so the answer is IAPV4NeedMarketConnect
        // with a null list.
        assertEquals(Code.IAPV4NeedMarketConnect, result.code)
        assertNull(products)
    }
}
