/*
 * Checks that the store account uuid and the uid set by the game travel with a restored Google
 * Play purchase, and that WeChat ids are not kept in this build. The purchase is made unpaid, then
 * marked paid in the billing client, and found again through restore.
 */
package com.galvivo.iapv4

import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.galvivo.IAPV4
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.iapv4.market.google.PlayStoreReceipt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** getAccountUuid, setUid, set/getWechatAppId, set/getWechatPaymentKey. */
@RunWith(StartupRobolectricTestRunner::class)
class AccountTest : IapGame() {

    @Test
    fun theAccountUuidAndUidGoWithThePlayersPurchases() {
        val uuid = IAPV4.getAccountUuid()
        assertFalse(uuid.isNullOrBlank())
        connect()
        productInfo()
        purchase(gem)
        // The purchase starts unpaid; marking it paid makes restore return it.
        BillingClient.markPurchasePaid(gem)
        // The uid is set after the purchase, so it only needs to be in place before restore.
        IAPV4.setUid("uid-$vid")

        // Exactly one receipt is expected, and it must be a Play Store receipt.
        val receipt = restore().second!!.single() as PlayStoreReceipt
        // The receipt's account id is the same uuid that getAccountUuid returned.
        assertEquals(uuid, receipt.obfuscatedAccountId)
        // bypassInfo is Base64 text (no line wraps) of a JSON object holding both the uid and the
        // account uuid.
        val bypass = JSONObject(String(Base64.decode(receipt.bypassInfo, Base64.NO_WRAP)))
        assertEquals("uid-$vid" to uuid, bypass.getString("uid") to bypass.getString("account_uuid"))

        // WeChat ids belong to the Lebi store, which this build does not have
        IAPV4.setWechatAppId("wx-app")
        IAPV4.setWechatPaymentKey("wx-key")
        // Both getters answer empty strings even after the setters have run.
        assertEquals("" to "", IAPV4.getWechatAppId() to IAPV4.getWechatPaymentKey())
    }
}
