/*
 * Builds a Google Play receipt from the game's product, its PlayStoreProduct and a billing
 * Purchase. All purchase fields are copied once at construction. hiveiapReceipt packs the purchase
 * data and signature into one JSON string, and uniqueId identifies the transaction. toJSON and
 * toString extend the base receipt's output with these fields.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import org.json.JSONObject

/**
 * isRestore defaults to true, so a caller that omits it gets a receipt marked as a restore.
 * iapPayload defaults to null.
 */
class PlayStoreReceipt(product: IAPV4.IAPV4Product, playStoreProduct: PlayStoreProduct, playStorePurchase: Purchase, iapPayload: String? = null, isRestore: Boolean = true) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, product, 6) {
    override var iapPayload: String?
    override val isRestore: Boolean
    val purchaseData: String
    val signature: String
    val itemType: String
    val orderId: String?
    val packageName: String
    val productId: String
    val purchaseTime: Long
    val purchaseState: Int
    val developerPayload: String
    val token: String
    val gameCurrency: String
    val gamePrice: Double
    val obfuscatedAccountId: String?
    val serverId: String
    override val quantity: Int
    override val hiveiapReceipt: String
    override val uniqueId: String
    private val purchaseLog: JSONObject
    override var bypassInfo: String

    init {
        this.iapPayload = iapPayload
        this.isRestore = isRestore
        this.purchaseData = playStorePurchase.originalJson
        this.signature = playStorePurchase.signature
        this.itemType = playStoreProduct.type
        this.orderId = playStorePurchase.orderId
        this.packageName = playStorePurchase.packageName
        // Only the first product id of the purchase is kept, even when the purchase lists more
        // than one.
        this.productId = playStorePurchase.products.get(0)
        this.purchaseTime = playStorePurchase.purchaseTime
        this.purchaseState = playStorePurchase.purchaseState
        this.developerPayload = playStorePurchase.developerPayload
        this.token = playStorePurchase.purchaseToken
        this.gameCurrency = product.currency
        this.gamePrice = product.price
        this.obfuscatedAccountId = playStorePurchase.accountIdentifiers?.obfuscatedAccountId
        // The server id is read once here, so later changes to Configuration do not affect an
        // existing receipt.
        this.serverId = Configuration.serverId
        this.quantity = playStorePurchase.quantity
        // If building this JSON throws, hiveiapReceipt becomes "" instead of failing construction.
        this.hiveiapReceipt = kotlin.runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_purchase_data, purchaseData)
                put(HiveKeys.KEY_signature, signature)
            }.toString()
        }.getOrDefault("")
        // Falls back to the purchase token when the order id is null or blank. This keeps uniqueId non-null even without
        // an order id.
        this.uniqueId = playStorePurchase.orderId?.takeIf { it.isNotBlank() } ?: playStorePurchase.purchaseToken
        // The purchase log starts empty. getPurchaseLog returns this same object, so entries added
        // by callers stay on the receipt.
        this.purchaseLog = JSONObject()
        // setBypassInfo runs last in init, after every other property here has been assigned.
        this.bypassInfo = setBypassInfo()
    }

    override fun getPurchaseLog() = purchaseLog

    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(HiveKeys.KEY_purchaseData, this.purchaseData)
        json.put(HiveKeys.KEY_signature, this.signature)
        json.put(HiveKeys.KEY_itemType, this.itemType)
        // orderId may be null. JSONObject.put with a null value removes the key rather than
        // storing it.
        json.put(HiveKeys.KEY_orderId, this.orderId)
        json.put(HiveKeys.KEY_packageName, this.packageName)
        json.put(HiveKeys.KEY_sku, this.productId)
        json.put(HiveKeys.KEY_developerPayload, this.developerPayload)
        json.put(HiveKeys.KEY_token, this.token)
        // The account's uid is used when vid is null.
        json.put(HiveKeys.KEY_vid, this.account.vid ?: this.account.uid)
        json.put(HiveKeys.KEY_gameCurrency, this.gameCurrency)
        json.put(HiveKeys.KEY_gamePrice, this.gamePrice)
        json.put(HiveKeys.KEY_serverId, this.serverId)
        return json
    }

    override fun toString(): String {
        // The base receipt text comes first, with the Play fields appended on indented lines.
        return StringBuilder(super.toString()).apply {
            append("\n    purchaseData: $purchaseData")
            append("\n    signature: $signature")
            append("\n")
            append("\n    itemType: $itemType")
            append("\n    orderId: $orderId")
            append("\n    packageName: $packageName")
            append("\n    productId: $productId")
            append("\n    purchaseTime: $purchaseTime")
            append("\n    purchaseState: $purchaseState")
            append("\n    developerPayload: $developerPayload")
            append("\n    token: $token")
            append("\n    gameCurrency: $gameCurrency")
            append("\n    gamePrice: $gamePrice")
            append("\n")
        }.toString()
    }
}
