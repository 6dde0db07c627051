/*
 * Exercises three IAPV4 calls that only some stores support: the promoted purchase id, the balance
 * and top-up page, and in-app messages. Each private helper wraps one callback-style call in
 * TestHost.await, so a test reads the answer as a return value. Each test makes its first call
 * before connect() to show the answer when no store is selected.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Promoted purchase, balance and top-up page, the store's in-app messages. */
@RunWith(StartupRobolectricTestRunner::class)
class StoreExtrasTest : IapGame() {

    private fun checkPromotePurchase() = TestHost.await<Pair<ResultAPI, String?>> { done ->
        IAPV4.checkPromotePurchase(object : IAPV4.IAPV4CheckPromotePurchaseListener {
            override fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String?) = done(result to marketPid)
        })
    }

    private fun balance(charge: Boolean) = TestHost.await<Pair<ResultAPI, Int>> { done ->
        val listener = object : IAPV4.IAPV4BalanceInfoListener {
            override fun onIAPV4Balance(result: ResultAPI, balance: Int) = done(result to balance)
        }
        // One listener serves both calls, since each answers with a result and a balance.
        if (charge) IAPV4.showCharge(listener) else IAPV4.getBalanceInfo(listener)
    }

    private fun showInAppMessages(category: Int) = TestHost.await<Int> { done -> IAPV4.showInAppMessages(category) { done(it) } }

    @Test
    fun aPromotedProductIsHandedToTheGameOnce() {
        IAPV4.setPromotePurchaseMarketPid(gem)
        // The promoted id is already set, but before connect() it cannot be handed over.
        assertEquals(Code.IAPV4NeedMarketConnect, checkPromotePurchase().first.code)
        connect()
        assertEquals(Code.Success to gem, checkPromotePurchase().let { it.first.code to it.second })
        // The id is gone once it has been read, so a second check finds it empty and returns null.
        assertEquals(Code.IAPV4PromoteMarketPidEmpty to null, checkPromotePurchase().let { it.first.code to it.second })
    }

    @Test
    fun googlePlayKeepsNoBalanceAndHasNoTopUpPage() {
        assertEquals(Code.IAPV4NeedMarketConnect to 0, balance(charge = false).let { it.first.code to it.second })
        connect()
        assertEquals(Code.IAPV4NotSupportedMarket to 0, balance(charge = false).let { it.first.code to it.second })
        assertEquals(Code.IAPV4NotSupportedMarket to 0, balance(charge = true).let { it.first.code to it.second })
    }

    @Test
    fun inAppMessagesAreShownByTheSelectedPlayStore() {
        // no store selected yet
        assertEquals(-98, showInAppMessages(2))
        connect()
        // the store has no message to show
        assertEquals(0, showInAppMessages(2))
    }
}
