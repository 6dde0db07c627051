/*
 * Sends the multi-login precheck request and reads back an error_code and error_msg pair.
 * toCoreRequest sets the precheck URL and defers to the base class. toResponse builds the parsed
 * response, which must exist before response is read. Unlike the res_code replies, success here is
 * error_code 0.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

internal class AcaLoginMultiPrecheck : SocialApi() {

    lateinit var response: AcaLoginMultiPrecheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaLoginMultiPrecheck

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = AcaLoginMultiPrecheckResponse(coreResponse)
    }

    internal class AcaLoginMultiPrecheckResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * -1 marks both a failed transport and a reply without an integer error_code, because
         * getInt throws and onFailure resets the value.
         */
        var errorCode: Int = -1
        var errorMsg: String = ""


        init {
            if (coreResponse.isSuccess) {
                runCatching {
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")

                }.onFailure { e ->
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }


        override val isSuccess: Boolean get() {
            return errorCode == 0
        }
    }
}
