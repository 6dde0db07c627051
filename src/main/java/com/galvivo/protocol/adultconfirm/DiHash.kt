/*
 * Builds the di-hash request, sending appid, vid and vid_type, and parses the reply into a nested
 * AdultCheckResponse. That class is separate from the one in AdultCheck despite the shared name.
 * The URL is set before AdultConfirm serializes the body, and response is filled by toResponse.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Retrieving the unique identifier which is used for age authentication
 */
class DiHash : AdultConfirm() {
    class AdultCheckResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String? = null
        var vid: String? = null
        var diHash: String? = null

        /**
         * Success requires result_code 0; the -1 default covers a failed core response or a
         * missing code.
         */
        override val isSuccess: Boolean get() = (resultCode == 0)

        init {
            runCatching {
                if (coreResponse.isSuccess) {
                    // getInt is read first, so a missing result_code throws before any other field
                    // is set.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                    vid = contentJSONObject.optString("vid")
                    diHash = contentJSONObject.optString("di_hash")
                }
            }.onFailure {e ->
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                vid = null
                diHash = null
                resultMsg = "[Exception] $e"
            }
        }
    }

    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.diHash
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_vid_type)
    }
}
