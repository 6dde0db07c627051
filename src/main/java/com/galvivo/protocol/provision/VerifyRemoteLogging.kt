/*
 * Asks the provision service to verify remote logging for this app, token and device, and reads
 * back a verify flag and the minutes remaining. The constructor fills the body, toCoreRequest sets
 * the endpoint before Provision builds the request, and toResponse wraps the reply in
 * VerifyRemoteLoggingResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class VerifyRemoteLogging : Provision() {

    class VerifyRemoteLoggingResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {

        /**
         * Both stay false and 0 when the call failed or the reply has no data object, so check
         * isSuccess before using them.
         */
        var verify = false
        var remainMinutes = 0

        init {
            if (isSuccess) {
                try {
                    val dataObj = this.contentJSONObject.optJSONObject("data")
                    dataObj?.let {
                        verify = it.optBoolean("verify")
                        remainMinutes = it.optInt("remain_minutes")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse failure sets code -1 and the exception text; any value already read
                    // is kept.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }

            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.verifyRemoteLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRemoteLoggingResponse(coreResponse)
    }

    lateinit var response: VerifyRemoteLoggingResponse
        private set
}
