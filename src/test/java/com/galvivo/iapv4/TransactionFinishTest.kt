/*
 * Tests finishing purchases one at a time and in a batch, and which inputs are refused. Purchases
 * are made and then marked paid through the billing client, and restore confirms that the store
 * reports them. The backend's purchase records show afterwards whether each purchase was finished.
 */
package com.galvivo.iapv4

import com.android.billingclient.api.BillingClient
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** transactionFinish, transactionMultiFinish (the single paid case: PurchaseTest). */
@RunWith(StartupRobolectricTestRunner::class)
class TransactionFinishTest : IapGame() {

    /**
     * A second product id that keeps everything in gem after its first dot; for example, gem =
     * "gem.x" gives "gold.x".
     */
    private val gold = "gold." + gem.substringAfter('.')

    private fun multiFinish(pids: List<String>) = TestHost.await<Pair<List<ResultAPI>, List<String>>> { done ->
        IAPV4.transactionMultiFinish(ArrayList(pids), object : IAPV4.IAPV4TransactionMultiFinishListener {
            override fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>) = done(resultList to marketPidList)
        })
    }

    @Test
    fun multiFinishFinishesEachPaidPurchase() {
        connect(gold)
        productInfo()
        for (pid in listOf(gem, gold)) {
            purchase(pid)
            assertTrue(BillingClient.markPurchasePaid(pid))
        }
        // Restore must report both paid purchases before they are finished.
        assertEquals(2, restore().second!!.size)

        val (results, pids) = multiFinish(listOf(gem, gold))
        // The ids come back in the order they were sent.
        assertEquals(listOf(gem, gold), pids)
        assertTrue("$results", results.size == 2 && results.all { it.isSuccess })
        assertEquals(listOf(true, true), backend.iapV4.purchases(app).values.map { it.finished })
    }

    @Test
    fun onlyAPaidPurchaseCanBeFinished() {
        connect()
        productInfo()
        assertEquals(Code.IAPV4FinishMarketPidEmpty, transactionFinish("").code)
        // An empty batch still answers with exactly one result, carrying the same code as an empty
        // single id.
        assertEquals(listOf(Code.IAPV4FinishMarketPidEmpty), multiFinish(emptyList()).first.map { it.code })
        // never bought, then bought but not paid
        assertEquals(Code.IAPV4PlayStoreFinishFail to 10, transactionFinish(gem).let { it.code to it.errorCode })
        purchase(gem)
        val unpaid = transactionFinish(gem)
        assertEquals(Code.IAPV4PlayStoreFinishFail to -8, unpaid.code to unpaid.errorCode)
        assertFalse(backend.iapV4.purchases(app).values.any { it.finished })
    }
}
