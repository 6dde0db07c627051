/*
 * Wraps a Google Play Billing ProductDetails, or only a product id, as a MarketProduct. Price,
 * currency, title and description are copied into its own fields and mirrored into the base
 * marketPid, marketCurrency, marketPrice, marketTitle and marketDescription. The setters are
 * internal, so outside code can only read them. toJSONObject merges the market's raw JSON with
 * these fields.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {
    var productDetails: ProductDetails? = null
        internal set

    var productId: String = ""
        internal set

    var type: String = ""
        internal set

    var price: String = ""
        internal set

    var priceAmountMicros: Long = 0L
        internal set

    var priceCurrencyCode: String = ""
        internal set

    var title: String = ""
        internal set

    var description: String = ""
        internal set


    /**
     * This id-only form leaves every other field empty or zero, so marketPrice ends up 0.0.
     */
    constructor(product_id: String): super(){
        this.productId = product_id
        this.type = ""
        this.price = ""
        this.priceAmountMicros = 0L
        this.priceCurrencyCode = ""
        this.title = ""
        this.description = ""
        super.marketPid = product_id
        super.marketCurrency = priceCurrencyCode
        // priceAmountMicros is 0 here, so converting it without the micros division still gives
        // 0.0.
        super.marketPrice = priceAmountMicros.toDouble()
        super.marketTitle = title
        super.marketDescription = description
    }

    constructor(details: ProductDetails): super() {
        this.productDetails = details

        this.productId = details.productId
        this.type = details.productType

        // For "subs", the price is taken from the first pricing phase of the first subscription
        // offer. Every other product type uses the one-time purchase offer.
        when (details.productType) {
            "subs" -> {
                val list = details.subscriptionOfferDetails
                // When the offer list or the phase list is null, the fields below fall back to ""
                // and 0L.
                val price =  list?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)
                this.price = price?.formattedPrice ?: ""
                this.priceAmountMicros = price?.priceAmountMicros ?: 0L
                this.priceCurrencyCode = price?.priceCurrencyCode ?: ""
            }
            else ->{
                // A null one-time offer also leaves the price empty and the micros at 0.
                val price =  details.oneTimePurchaseOfferDetails
                this.price = price?.formattedPrice ?: ""
                this.priceAmountMicros = price?.priceAmountMicros ?: 0L
                this.priceCurrencyCode = price?.priceCurrencyCode ?: ""
            }
        }

        this.title = details.name
        this.description = details.description
        super.marketPid = productId
        super.marketCurrency = priceCurrencyCode
        // Micros are converted to whole currency units: 4990000 micros gives 4.99.
        super.marketPrice = priceAmountMicros / 1000000.0
        super.marketTitle = title
        super.marketDescription = description
    }

    private fun getOriginalMarketJson(): String {
        // The JSON text is cut out of ProductDetails.toString() between
        // "ProductDetails{jsonString='" and "', parsedJson=". When productDetails is null, both
        // cuts leave the text "null", and the JSONObject built from it fails in the caller.
        return this.productDetails.toString().substringAfter("ProductDetails{jsonString='").substringBefore("', parsedJson=")
    }

    override fun toJSONObject(): JSONObject{
        // If the extracted text is not valid JSON, an empty object is used. The puts below then
        // overwrite any same-named keys in the market JSON.
        val json = kotlin.runCatching { JSONObject(getOriginalMarketJson()) }.getOrNull() ?: JSONObject()
        json.put("product_id", productId)
        json.put("type", type)
        json.put("price", price)
        json.put("price_amount_micros", priceAmountMicros)
        json.put("price_currency_code", priceCurrencyCode)
        json.put("title", title)
        json.put("description", description)
        return json
    }

    override fun toString(): String {
        // The output ends with the raw market JSON, so it can be long.
        return "PlayStoreProduct Info\n"+
                    " product_id: $productId\n"+
                    " type: $type\n" +
                    " price: $price\n" +
                    " price_amount_micros: $priceAmountMicros\n" +
                    " price_currency_code: $priceCurrencyCode\n" +
                    " title: $title\n" +
                    " name: ${productDetails?.name}\n" +
                    " description: $description\n" +
                    " productDetails: ${getOriginalMarketJson()}"
    }
}
