// Stand-in for Google Play Billing's QueryProductDetailsResult and InAppMessageResult
// (com.android.billingclient:billing).
package com.android.billingclient.api

class QueryProductDetailsResult internal constructor(val productDetailsList: MutableList<ProductDetails>)

class InAppMessageResult internal constructor(val responseCode: Int) {
    object InAppMessageResponseCode {
        const val NO_ACTION_NEEDED = 0
        const val SUBSCRIPTION_STATUS_UPDATED = 1
    }
}
