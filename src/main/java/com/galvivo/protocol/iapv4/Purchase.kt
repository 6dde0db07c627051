/*
 * Sends the purchase call with receipt, price, currency, request type, request time and purchase
 * vid. It parses the reply into PurchaseResponse, which adds a payload and a detail code to the
 * base fields once the base result is 0.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Purchase : IapV4() {
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.purchase
        return super.toCoreRequest()
    }

    class PurchaseResponse(coreResponse: Response) : IapV4Response(coreResponse) {
        var iapPayload = ""
        var detailCode = -1

        init {
            // The base init has already set iapV4Result; on any result other than 0 these fields
            // keep "" and -1.
            if (isSuccess) {
                try {
                    this.iapPayload = contentJSONObject.optString("iap_payload")
                    val hiveiap_info = contentJSONObject.optJSONObject("hiveiap_info")
                    // A missing hiveiap_info gives -1, while an hiveiap_info without detail_code
                    // gives 0 from optInt.
                    this.detailCode = hiveiap_info?.optInt("detail_code") ?: -1
                } catch (t: Throwable) {
                    Logger.protocolLog(t.toString(), Logger.LogType.Warning)
                    // Setting -1 makes isSuccess false for callers, even though the server
                    // reported result 0.
                    this.iapV4Result = -1
                    this.iapV4ResultMsg = "[Exception] $t"
                }
            }
        }
    }

    lateinit var response: PurchaseResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = PurchaseResponse(coreResponse)
    }


    init {
        jsonBody.put(HiveKeys.KEY_hiveiap_receipt)
        jsonBody.put(HiveKeys.KEY_price)
        jsonBody.put(HiveKeys.KEY_currency)
        jsonBody.put(HiveKeys.KEY_request_type)
        jsonBody.put(HiveKeys.KEY_request_time_ms)
        jsonBody.put(HiveKeys.KEY_purchase_vid)
    }
}
