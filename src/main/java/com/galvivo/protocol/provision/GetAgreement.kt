/*
 * Seeds the body with app, device, mdn, agreement and theme keys plus the certification key, and
 * sets the get-agreement url in toCoreRequest. toResponse builds GetAgreementResponse, whose
 * fields come from the "data" object of a successful response.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetAgreement : Provision() {
    lateinit var response: GetAgreementResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_is_exist_mdn)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_hive_theme)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    /**
     * The agreements to show, their review page and the country they are for, plus any
     * maintenance entries, all read from "data".
     */
    open class GetAgreementResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {
        /**
         * These defaults remain, null arrays and empty strings, when the response failed or has no
         * data object.
         */
        var agreementJsonArray: JSONArray? = null
        var reviewUrl: String = ""
        var hiveCountry: String = ""
        var maintenanceInfoJsonArray: JSONArray? = null

        init {
            // The parent's isSuccess decides whether data is read at all, so on failure resultCode
            // and resultMsg stay as the parent set them.
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let {
                        agreementJsonArray = it.optJSONArray("agreement")
                        // optString and optJSONArray do not throw for a missing key; they give an
                        // empty string or null, so a partial data object fills only what it has.
                        reviewUrl = it.optString("review_url")
                        hiveCountry = it.optString("hive_country")
                        maintenanceInfoJsonArray = it.optJSONArray("maintenance")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // resultCode becomes -1 and resultMsg carries the exception text, while fields
                    // set before the exception keep their values.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
