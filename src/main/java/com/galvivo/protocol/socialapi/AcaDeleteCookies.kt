/*
 * Builds the request that asks the social API to delete cookies, and parses the reply into a
 * result code, a message and optional date fields. toCoreRequest points coreRequest at the
 * cookie-deletion URL and then lets the base class finish the request. After the call, the raw
 * Response goes to toResponse, which must run before response is read because response is
 * lateinit. getPeppermintResult then writes error_code, error_msg and type onto the parsed
 * content.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/**
 * 쿠키를 삭제하기 위한 API
 */
internal class AcaDeleteCookies : SocialApi() {

    /**
     * Only toResponse assigns this, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AcaDeleteCookiesResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaDeleteCookies

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        this.response = AcaDeleteCookiesResponse(coreResponse)
    }

    internal class AcaDeleteCookiesResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Keeps -1 when the transport failed or parsing threw, so isSuccess is false in both
         * cases.
         */
        var resCode: Int = -1
        var resMsg: String = ""
        var resDate: String = ""
        var resApi: String = ""


        init {
            if (coreResponse.isSuccess) {
                runCatching {
                    resCode = contentJSONObject.getInt("res_code")
                    resMsg = contentJSONObject.optString("res_msg")

                    if (isSuccess) {
                        // The date object is read only on res_code 200, and if it is absent,
                        // resDate and resApi stay empty.
                        val dateJsonObject: JSONObject? = contentJSONObject.optJSONObject("date")

                        if (dateJsonObject != null) {
                            resDate = dateJsonObject.optString("date", "")
                            resApi = dateJsonObject.optString("req_api", "")
                        }
                    }

                }.onFailure { e ->
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resCode = -1
                    resMsg = "[Exception] $e"
                }
            }
        }


        override val isSuccess: Boolean get() {
            return (resCode == 200)
        }


        /**
         * 피핀 포맷의 결과를 만들기 위한 함수
         */
        fun getPeppermintResult(): JSONObject {
            val jsonObject = contentJSONObject

            runCatching {
                if (isSuccess) {
                    // A res_code of 200 maps to error_code 0, and any other code passes through as
                    // is: a res_code of 401 becomes error_code 401.
                    jsonObject.put("error_code", 0)

                } else {
                    jsonObject.put("error_code", resCode)
                }
                jsonObject.put("error_msg", resMsg)
                // The type is always set to logout, whatever the outcome.
                jsonObject.put("type", "logout")

            }.onFailure { e ->
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            return jsonObject
        }
    }
}
