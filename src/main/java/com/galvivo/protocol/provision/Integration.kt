/*
 * Builds the integration provision request, the largest body of the provision calls, covering
 * device, OS, SDK and consent keys. It extracts the device id, maintenance list and mirror domains
 * from the reply. toCoreRequest sets the integration URL on coreRequest before the base class
 * builds the request. toResponse lets the base class handle the reply first, then
 * IntegrationResponse parses data through setData.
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

class Integration() : Provision() {
    lateinit var response: IntegrationResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_device_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_download)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }

    class IntegrationResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {
        var dataJSONObject: JSONObject? = null
        /**
         * This is never null. It stays empty when the reply fails, lacks data, or carries no
         * usable did.
         */
        var did: String = ""
        var maintenanceInfoJSONArray: JSONArray? = null

        var mirrorDomainJSONObject: JSONObject? = null

        init {
            // Only successful replies reach setData. Any exception it throws is caught here,
            // logged, and turns the reply into a failure with resultCode -1.
            if (isSuccess) {
                try {
                    contentJSONObject
                        .optJSONObject("data")
                        ?.let {
                            setData(it)
                        }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        @Throws(Exception::class)
        fun setData(data: JSONObject) {
            dataJSONObject = data
            // optString gives an empty string for a missing key. The literal text "null" is mapped
            // to null and then, through the elvis operator, to an empty string. For example,
            // {"did":"null"} yields "" and {"did":"abc"} yields "abc".
            did = data.optString("did")?.let {
                if (it == "null") null else it
            } ?: ""

            // Both fields are null when the key is absent or holds a different JSON type.
            maintenanceInfoJSONArray = data.optJSONArray("maintenance")
            mirrorDomainJSONObject = data.optJSONObject("mirror")
        }
    }
}
