/*
 * Builds the blocked-country provision request and parses its reply. The init block sets the body
 * keys. toCoreRequest points the shared coreRequest at the blocked-country URL before the base
 * class builds the request. toResponse lets the base class handle the reply first and only then
 * wraps it, so response can be read only after toResponse has run.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class GetBlockedCountry() : Provision() {
    lateinit var response: GetBlockedCountryResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }

    class GetBlockedCountryResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {
        var maintenanceInfoJSONArray: JSONArray? = null
        var data: JSONObject? = null

        init {
            // A failed reply leaves both fields null. optJSONObject and optJSONArray return null
            // for a missing or wrongly typed field instead of throwing. Any other exception is
            // logged and turns the reply into a failure with resultCode -1.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        maintenanceInfoJSONArray = it.optJSONArray("maintenance")
                    }

                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
