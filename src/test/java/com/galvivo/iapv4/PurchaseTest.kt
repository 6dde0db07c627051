/*
 * Checks purchase flows against the billing client, where every purchase starts unpaid. A purchase
 * only records a pre-purchase on the backend and fails on the client.
 * BillingClient.markPurchasePaid makes the payment complete: restore then returns the receipt, the
 * backend records the order, and transactionFinish marks the order finished. Subscriptions and
 * subscription updates follow the same path, and the last test walks through the refusals that
 * come before any store call.
 */
package com.galvivo.iapv4

import com.android.billingclient.api.BillingClient
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** purchase, purchaseSubscription, purchaseSubscriptionUpdate against the billing stand-in (every purchase unpaid). */
@RunWith(StartupRobolectricTestRunner::class)
class PurchaseTest : IapGame() {

    @Test
    fun anUnpaidPurchaseIsNoPurchaseAndReachesOnlyThePrePurchase() {
        connect()
        assertTrue(productInfo().first.isSuccess)

        // "order-7" is passed as the payload.
        val (result, receipt) = purchase(gem, "order-7")
        assertTrue("$result", result.isFailure)
        assertNull(receipt)
        assertTrue(backend.iapV4.isPrePurchased(app, vid, gem))
        // An unpaid purchase creates a pre-purchase but no purchase record on the backend.
        assertTrue(backend.iapV4.purchases(app).isEmpty())
    }

    @Test
    fun aPurchaseTheStoreMarksPaidReachesTheServerThroughRestoreAndFinish() {
        connect()
        productInfo()
        purchase(gem, "order-8")
        // the store tells the game when the payment completes (an engagement event), and the game restores
        var updated: Promotion.EngagementEventType? = null
        // Records the event type only when its state is END.
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType, engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                if (engagementEventState == Promotion.EngagementEventState.END) updated = engagementEventType
            }
        })
        // Engagement events are queued until this flag is set, so it must be true before the
        // payment is marked.
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        assertTrue(BillingClient.markPurchasePaid(gem))
        // Polls until the queued IAP_UPDATED event has been delivered, which happens after a
        // delay.
        eventually("the engagement queue runs its events, after a delay") { updated != null }
        // Switched off again so later engagement events are not delivered during the rest of the
        // test.
        Promotion.setEngagementReady(false)
        assertEquals(Promotion.EngagementEventType.IAP_UPDATED, updated)

        val (restored, receipts) = restore()
        assertTrue("$restored", restored.isSuccess)
        assertEquals(listOf(gem), receipts!!.map { it.product.marketPid })
        // Restoring sends the paid purchase to the backend, which now holds exactly one order for
        // this app.
        val order = backend.iapV4.purchases(app).values.single()
        assertEquals(gem to vid, order.pid to order.vid)
        // The order stays unfinished until the game calls transactionFinish.
        assertFalse(order.finished)

        assertTrue(transactionFinish(gem).isSuccess)
        // The same order object now reads as finished, since the backend updates the record it
        // returned.
        assertTrue(order.finished)
        // consumed: nothing is left to restore
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
    }

    @Test
    fun aSubscriptionAndItsUpdateArePurchasedThroughTheServer() {
        // A second subscription built from vip's id, used as the target of the update.
        val gold = "$vip.gold"
        backend.iapV4.addProduct(app, gold, "subscription", 9.99)
        connect()
        assertTrue(productInfo(subscription = true).first.isSuccess)

        // The unpaid subscription purchase fails but is pre-purchased; once it is marked paid,
        // restoring subscriptions returns it.
        assertTrue(purchaseSubscription(vip, "sub-1").first.isFailure)
        assertTrue(backend.iapV4.isPrePurchased(app, vid, vip))
        assertTrue(BillingClient.markPurchasePaid(vip))
        val (restored, receipts) = restore(subscription = true)
        assertTrue("$restored", restored.isSuccess)
        assertEquals(listOf(vip), receipts!!.map { it.product.marketPid })
        assertTrue(transactionFinish(vip).isSuccess)
        // Finishing the subscription marks the backend's only order finished.
        assertTrue(backend.iapV4.purchases(app).values.single().finished)

        // the player moves up to another subscription (unpaid)
        val (update, receipt) = TestHost.await<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done ->
            IAPV4.purchaseSubscriptionUpdate(gold, vip, "sub-2", purchaseListener(done))
        }
        // The update from vip to gold is also unpaid, so it fails with no receipt and only creates
        // a pre-purchase for gold.
        assertTrue("$update", update.isFailure && receipt == null)
        assertTrue(backend.iapV4.isPrePurchased(app, vid, gold))
    }

    @Test
    fun aPurchaseIsRefusedBeforeTheStoreIsReadyAndForWhatItCannotSell() {
        // Checks that every refusal comes with a null receipt and returns only the code.
        fun refusal(pid: String, quantity: Int = 1) = purchase(pid, null, quantity).also { assertNull(it.second) }.first.code

        sell()
        // The app sells products but no store is connected yet.
        assertEquals(Code.IAPV4NeedMarketConnect, refusal(gem))
        connect()
        // no product info yet
        assertEquals(Code.IAPV4ProductNotExist, refusal(gem))
        productInfo()
        // Once product info is loaded, an empty product id is refused with its own code, before
        // any lookup.
        assertEquals(Code.IAPV4EmptyParamMarketPID, refusal(""))
        // An id that was never sold is refused with IAPV4ProductNotExist.
        assertEquals(Code.IAPV4ProductNotExist, refusal("gem.unsold"))
        // A quantity of 2 is refused with IAPV4MarketNotSupportedAPI.
        assertEquals(Code.IAPV4MarketNotSupportedAPI, refusal(gem, quantity = 2))
        // None of these refusals reached the backend: no pre-purchase exists for gem.
        assertFalse(backend.iapV4.isPrePurchased(app, vid, gem))
    }
}
