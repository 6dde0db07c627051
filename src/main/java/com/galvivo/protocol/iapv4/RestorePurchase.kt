/*
 * Sends a restore-purchase request and turns the reply into a list of receipts. The init block
 * adds the sandbox flag to the body that the IapV4 base builds. toCoreRequest points the request
 * at the restore endpoint. toResponse runs the base handling and then wraps the reply in
 * RestorePurchaseResponse, which reads the restore_lists array into PgReceipt objects.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class RestorePurchase : IapV4() {

    init {
        // This runs after the IapV4 init, so the sandbox key is added next to the base's body
        // entries.
        jsonBody.put(HiveKeys.KEY_is_sandbox)
    }

    internal override fun toCoreRequest(): Request {
        // The URL is assigned before delegating, so the base builder works with the restore
        // endpoint.
        coreRequest.url = UrlManager.IapV4.restorePurchase
        return super.toCoreRequest()
    }

    ///-----------------------------
    /// RestorePurchaseResponse
    ///-----------------------------
    lateinit var response: RestorePurchaseResponse
        private set

    /**
     * response is lateinit and is set only here, so reading it before this runs throws.
     */
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RestorePurchaseResponse(coreResponse)
    }

    class RestorePurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse) {
        val pgReceiptList = mutableListOf<PgReceipt>()
        init {
            // An unsuccessful reply is not parsed, and a missing restore_lists array is skipped,
            // so in both cases pgReceiptList stays empty.
            if (isSuccess) {
                try {
                    val jsonArray = contentJSONObject.optJSONArray("restore_lists")
                    if (jsonArray != null) {
                        val pgReceiptCount = jsonArray.length()
                        for (idx in 0..pgReceiptCount) {
                            // optJSONObject gives null for any index that holds no object, and the
                            // null check below then skips that index.
                            val p: JSONObject? = jsonArray.optJSONObject(idx)
                            // Each entry has its own try, so an entry that throws is dropped and
                            // the entries before and after it are kept.
                            try {
                                val pgReceipt = p?.run {
                                    // Missing string fields become empty text and missing
                                    // millisecond times become 0, while quantity falls back to 1.
                                    PgReceipt(
                                        marketPid = optString("market_pid"),
                                        orderId = optString("order_id"),
                                        serverId = optString("server_id"),
                                        vid = optString("vid"),
                                        uid = optString("uid"),
                                        amount = optString("amount"),
                                        currency = optString("currency"),
                                        startedDatetime = optString("started_datetime"),
                                        startedDatetimeMs = optInt("started_datetime_ms"),
                                        paidDatetime = optString("paid_datetime"),
                                        paidDatetimeMs = optInt("paid_datetime_ms"),
                                        quantity = optInt("quantity", 1),
                                        marketId = optString("market_id"),
                                        hiveiapReceipt = optString("hiveiap_receipt"),
                                        bypassInfo = optString("purchase_bypass_info"),
                                        iapPayload = optString("additionalInfo", "").run {
                                            // A JSON null in additionalInfo can come through
                                            // optString as the text "null", and this turns it into
                                            // an empty payload.
                                            if (this == "null") "" else this
                                        }
                                    )
                                }
                                if (pgReceipt != null) {
                                    pgReceiptList.add(pgReceipt)
                                }
                            } catch (pgReceipt: Throwable) {
                                // entries that fail to parse are skipped
                            }
                        }
                    }
                } catch (e: Throwable) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // An exception outside the per-entry handling sets the result to -1 and puts
                    // the exception text in the message.
                    iapV4Result = -1
                    iapV4ResultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * PgReceipt is an inner class, so each instance keeps a reference to the response that
         * built it.
         */
        inner class PgReceipt(
            val marketPid: String,
            val orderId: String,
            val serverId: String,
            val vid: String,
            val uid: String,
            val amount: String,
            val currency: String,
            val startedDatetime: String,
            val startedDatetimeMs: Int,
            val paidDatetime: String,
            val paidDatetimeMs: Int,
            val quantity: Int,
            val marketId: String,
            val hiveiapReceipt: String,
            val bypassInfo: String,
            val iapPayload: String
        )
    }
}
