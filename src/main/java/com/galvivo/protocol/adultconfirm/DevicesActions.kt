/*
 * Sends the app and vid identity, with a phone code and number, to the devices-actions endpoint
 * and parses the reply into DevicesActionsResponse. toCoreRequest fixes the URL and leaves body
 * serialization to AdultConfirm. toResponse fills response, which callers read after the exchange.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class DevicesActions : AdultConfirm() {
    class DevicesActionsResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
        var devicesActionsResult: Int = -1
        var devicesActionsResultMsg: String? = null
        var signature: String? = null
        var signatureResultCode: String? = null

        /**
         * Success means result equals 200 exactly; 201 or the default -1 gives false.
         */
        override val isSuccess: Boolean get() = (devicesActionsResult == 200)

        init {
            runCatching {
                if (coreResponse.isSuccess) {
                    // getInt throws when result is missing or not numeric, which sends control to
                    // onFailure and leaves the result at -1.
                    devicesActionsResult = contentJSONObject.getInt("result")
                    devicesActionsResultMsg = contentJSONObject.optString("result_msg")
                    signature = contentJSONObject.optString("signature")
                    signatureResultCode = contentJSONObject.optString("signature_result_code")
                }
            }.onFailure { e ->
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // signature and signatureResultCode are not cleared here.
                devicesActionsResult = -1
                devicesActionsResultMsg = "[Exception] $e"
            }
        }
    }

    /**
     * Available only after toResponse has run.
     */
    lateinit var response: DevicesActionsResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.devicesActions
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DevicesActionsResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_phone_number)
    }
}
