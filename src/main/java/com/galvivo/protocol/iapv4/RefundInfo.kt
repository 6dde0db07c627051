/*
 * Fetches refund guidance for the current user. The request puts a few identity and language keys,
 * and RefundInfoResponse reads a guide title and text, a customer site address and the refund list
 * when the base result is 0.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class RefundInfo : IapV4() {
    class RefundInfoResponse(coreResponse: Response) : IapV4Response(coreResponse) {
        var guideTitle: String
        var guideContent: String
        var customerSite: String
        var refundList: JSONArray? = null

        init {
            // These defaults come before the success check, so a failed reply leaves empty strings
            // and a null list.
            guideTitle = ""
            guideContent = ""
            customerSite = ""

            if (isSuccess) {
                try {
                    guideTitle = contentJSONObject.optString("guide_title")
                    guideContent = contentJSONObject.optString("guide_content")
                    // Only the mobile entry of customer_site is kept, and if customer_site is
                    // absent the null chain ends as "".
                    customerSite = contentJSONObject.optJSONObject("customer_site")?.optString("mobile").orEmpty()
                    refundList = contentJSONObject.optJSONArray("refund_list")
                } catch (t: Throwable) {
                    Logger.protocolLog(t.toString(), Logger.LogType.Warning)
                    // Setting -1 makes isSuccess false for callers.
                    this.iapV4Result = -1
                    this.iapV4ResultMsg = "[Exception] $t"
                }
            }
        }
    }

    lateinit var response: RefundInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = RefundInfoResponse(coreResponse)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.IapV4.refundInfo
        return super.toCoreRequest()
    }

    init {
        // The IapV4 init, which runs first, already puts each of these keys.
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_language)
    }
}
