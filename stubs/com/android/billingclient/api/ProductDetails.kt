// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing): the details the
// BillingClient stand-in answers for an asked product id. The store's catalogue is not here, so the name
// is the id and the price is zero in the device's currency.
package com.android.billingclient.api

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

class ProductDetails internal constructor(val productId: String, val productType: String) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    class PricingPhase internal constructor(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class SubscriptionOfferDetails internal constructor(val offerToken: String, val pricingPhases: PricingPhases)

    val name: String = productId
    val title: String = productId
    val description: String = ""

    private val currency = runCatching { Currency.getInstance(Locale.getDefault()).currencyCode }.getOrDefault("XXX")
    private val formattedPrice = NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance(this@ProductDetails.currency) }.format(0)

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        if (productType == BillingClient.ProductType.INAPP) OneTimePurchaseOfferDetails(formattedPrice, 0L, currency) else null

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        if (productType == BillingClient.ProductType.SUBS) {
            // Each subscription here has one offer with one free pricing phase, and its token is
            // built from the product id rather than issued by the store.
            listOf(SubscriptionOfferDetails("offer.$productId", PricingPhases(listOf(PricingPhase(formattedPrice, 0L, currency)))))
        } else {
            null
        }

    private val jsonString = JSONObject().put("productId", productId).put("type", productType).put("title", title)
        .put("name", name).put("description", description).toString()

    override fun toString() = "ProductDetails{jsonString='$jsonString', parsedJson=$jsonString}"
}
