// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing): one purchase the
// BillingClient stand-in made and holds. It starts unpaid (PENDING) and has no store signature.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class Purchase internal constructor(
    internal val type: String,
    val packageName: String,
    productId: String,
    val purchaseToken: String,
    obfuscatedAccountId: String?
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?)

    val products: List<String> = listOf(productId)
    val accountIdentifiers: AccountIdentifiers? = obfuscatedAccountId?.let { AccountIdentifiers(it) }
    val purchaseTime = System.currentTimeMillis()
    /**
     * Made here from the token's first eight characters; the library takes the order id from the
     * store's purchase data.
     */
    val orderId: String? = "STANDIN." + purchaseToken.take(8)
    val quantity = 1
    val developerPayload = ""
    val signature = ""
    var purchaseState = PurchaseState.PENDING
        internal set
    var isAcknowledged = false
        internal set

    val originalJson: String
        get() = JSONObject()
            .put("orderId", orderId)
            .put("packageName", packageName)
            .put("productIds", JSONArray(products))
            .put("purchaseTime", purchaseTime)
            .put("purchaseState", purchaseState)
            .put("purchaseToken", purchaseToken)
            .put("quantity", quantity)
            .put("acknowledged", isAcknowledged)
            .put("obfuscatedAccountId", accountIdentifiers?.obfuscatedAccountId)
            .toString()

    override fun toString() = "Purchase. Json: $originalJson"
}
