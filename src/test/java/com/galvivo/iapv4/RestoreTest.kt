/*
 * Checks that restore and restoreSubscription return nothing for purchases the store has begun but
 * not marked paid, and that restore refuses to run before the store is connected. Both cases go
 * through the inherited IapGame helpers. The backend's purchase list is read afterwards to show
 * that no restore recorded anything.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** restore, restoreSubscription (the paid case: PurchaseTest). */
@RunWith(StartupRobolectricTestRunner::class)
class RestoreTest : IapGame() {

    @Test
    fun anUnpaidPurchaseIsNothingToRestore() {
        connect()
        productInfo()
        productInfo(subscription = true)
        purchase(gem)
        purchaseSubscription(vip)
        assertTrue(backend.iapV4.isPrePurchased(app, vid, gem) && backend.iapV4.isPrePurchased(app, vid, vip))

        // Both variants, plain and then subscription, must answer the same way.
        for (subscription in listOf(false, true)) {
            val (nothing, receipts) = restore(subscription)
            assertEquals(Code.IAPV4NothingToRestore, nothing.code)
            assertNull(receipts)
        }
        assertTrue(backend.iapV4.purchases(app).isEmpty())
    }

    @Test
    fun restoreNeedsAConnectedStore() {
        sell()
        val (result, receipts) = restore()
        assertEquals(Code.IAPV4NeedMarketConnect, result.code)
        assertNull(receipts)
    }
}
