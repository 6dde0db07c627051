/*
 * Base for every iap_v2 call. Its init puts the shared v2 keys into jsonBody: app, market, device,
 * OS, language, server and vid/uid session keys. A subclass init adds call-specific keys, sets
 * coreRequest.url and calls toCoreRequest here, which runs putCI and writes jsonBody as UTF-8
 * bytes. IapV2Response reads result and result_msg from the content JSON and reports success only
 * for a non-negative result.
 */
package com.galvivo.protocol.iapv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

internal open class IapV2: ProtocolRequest() {
    open class IapV2Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Defaults to -1 and keeps it when the core response failed, so isSuccess is false without
         * any parse.
         */
        var iapV2Result: Int = -1
        var iapV2ResultMsg: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    iapV2Result = contentJSONObject.getInt("result")
                    iapV2ResultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                // A missing or non-integer result lands here; the message keeps only e.message,
                // unlike IapV1 which stores the whole exception text.
                Logger.protocolLog("$e", Logger.LogType.Warning)
                iapV2Result = -1
                iapV2ResultMsg = "[Exception] " + e.message
            }
        }

        /**
         * Success depends on the server result alone: result 0 gives true, while -1 from a failed
         * transport or parse gives false.
         */
        override val isSuccess: Boolean get() {
            return iapV2Result >= 0
        }
    }

    /**
     * Does nothing; each subclass calls it first and then builds its own typed response.
     */
    override fun toResponse(coreResponse: Response) {
    }

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/
        //iap_v2 공통 필요 값
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_api_ver)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Runs once the base and subclass init blocks have put every key, so whatever putCI adds
        // is included when the body is serialized.
        jsonBody.putCI()

        // Json request setting
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.toCoreRequest()
    }
}
