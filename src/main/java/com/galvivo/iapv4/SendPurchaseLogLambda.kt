/*
 * Sends one purchase-log request per receipt through the given network API, in array order. Each
 * request waits for the previous one to finish before it starts. Each log combines receipt and
 * product fields, the receipt's own purchase-log entries, and request metadata. Once every receipt
 * has been sent, the callback gets the non-null receipts.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.put
import com.galvivo.core.putCheck
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

internal class SendPurchaseLogLambda(private val receipts: Array<out IAPV4.IAPV4Receipt?>, private val api: IapV4Network.REQUEST_NETWORK_API,
                                     private val isRestore: Boolean, private val resultApi: ResultAPI,
                                     private val callback: (ArrayList<IAPV4.IAPV4Receipt>) -> Unit) {
    suspend operator fun invoke() {
        // The loop is sequential, so three receipts make three requests, one after another.
        for (receipt in receipts) {
            val jsonPurchaseLog = JSONObject()
            // A null receipt still produces a request, holding only the request-type, time, vid
            // and finalization fields.
            receipt?.let {
                jsonPurchaseLog.put(HiveKeys.KEY_hiveiap_receipt, receipt.hiveiapReceipt)
                jsonPurchaseLog.put(HiveKeys.KEY_price, receipt.product.price)
                // Original price is included only when the product has a display original price.
                if (receipt.product.displayOriginalPrice.isNotEmpty()) {
                    jsonPurchaseLog.put(HiveKeys.KEY_original_price, receipt.product.originalPrice)
                }
                jsonPurchaseLog.put(HiveKeys.KEY_currency, receipt.product.currency)
                jsonPurchaseLog.put(HiveKeys.KEY_receipt_level, receipt.receiptLevel)
                jsonPurchaseLog.put(HiveKeys.KEY_account_uuid, receipt.account.accountUuid)
                jsonPurchaseLog.put(HiveKeys.KEY_iap_payload, receipt.iapPayload)
                jsonPurchaseLog.put(HiveKeys.KEY_product_type, receipt.product.productType)
                jsonPurchaseLog.put(HiveKeys.KEY_quantity, receipt.quantity)
                jsonPurchaseLog.put(HiveKeys.KEY_revenue, receipt.revenue)
                // Only HIVESTORE receipts add their uniqueId as the order id.
                if (receipt.type == IAPV4.IAPV4Type.HIVESTORE) {
                    jsonPurchaseLog.put(HiveKeys.KEY_order_id, receipt.uniqueId)
                }
                // The receipt's extra purchase-log keys are copied after the fixed fields, each
                // through putCheck.
                receipt.getPurchaseLog().keys().let {
                    while (it.hasNext()) {
                        val key = it.next()
                        jsonPurchaseLog.putCheck(key, receipt.getPurchaseLog()[key])
                    }
                }
            }
            // request type 2 marks a restore, 1 a regular purchase
            if (IapV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE == api) {
                jsonPurchaseLog.put(HiveKeys.KEY_request_type, if (isRestore) 2 else 1)
            }
            jsonPurchaseLog.put(HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            // The vid comes from the account that is current when the log is sent, not from the
            // receipt.
            jsonPurchaseLog.put(HiveKeys.KEY_purchase_vid, HiveLifecycle.getAccount().accountId)
            // A finalization message is sent only for post-purchase logs; a successful result
            // sends the literal "success", and a 620-character failure message is cut to its first
            // 500.
            if (IapV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE == api) {
                // failure messages are capped at 500 characters
                jsonPurchaseLog.put(HiveKeys.KEY_finalization_msg, if (resultApi.isSuccess) "success" else resultApi.message.let { it -> if (it.length <= 500) it else it.take(500) })
            }
            // The receipt is passed along with the log, and may be null.
            IapV4Network.purchase(api, jsonPurchaseLog, receipt)
        }
        // A new list is built and nulls are dropped, so an array of three entries with one null
        // gives two receipts.
        callback(ArrayList<IAPV4.IAPV4Receipt>().also { it.addAll(receipts.filterNotNull()) })
    }
}
