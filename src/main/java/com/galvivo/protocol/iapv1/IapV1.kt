/*
 * Base for every iap_v1 call. Its init puts the keys shared by all v1 requests into jsonBody, and
 * a subclass init then adds its own keys. Each subclass sets coreRequest.url and then calls
 * toCoreRequest here, which runs putCI and writes jsonBody as UTF-8 bytes. IapV1Response reads
 * result and errormsg and counts any result of 0 or more as success.
 */
package com.galvivo.protocol.iapv1

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

internal open class IapV1: ProtocolRequest() {
    open class IapV1Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the core response failed, so a transport failure also makes isSuccess
         * false.
         */
        var iapV1Result: Int = -1
        var iapV1Errormsg: String? = null

        init {
            try {
                if (coreResponse.isSuccess) {
                    iapV1Result = contentJSONObject.getInt("result")
                    iapV1Errormsg = contentJSONObject.optString("errormsg")
                }
            } catch (e: Exception) {
                // Any exception while reading, such as a missing or non-integer result, is logged
                // and turned into result -1 with the exception text as the message.
                Logger.protocolLog("$e", Logger.LogType.Warning)
                iapV1Result = -1
                iapV1Errormsg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            return iapV1Result >= 0
        }
    }

    /**
     * Does nothing; each subclass calls it before building its own typed response.
     */
    override fun toResponse(coreResponse: Response) {
    }

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/
        //iap_v1 공통 필요 값
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_osversion)
        jsonBody.put(HiveKeys.KEY_device)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Runs after all init blocks have added their keys and before serialization, so whatever
        // putCI adds ends up in the body bytes.
        jsonBody.putCI()

        // Json request setting
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        return super.toCoreRequest()
    }
}
