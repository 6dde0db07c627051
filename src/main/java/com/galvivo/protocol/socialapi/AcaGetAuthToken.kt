/*
 * Requests auth tokens from the social API and pulls an access token and a refresh token out of
 * the reply. toCoreRequest sets the token URL before delegating to the base class. toResponse
 * wraps the raw Response and must be called before response is read. Success means res_code 200.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class AcaGetAuthToken : SocialApi() {

    lateinit var response: AcaGetAuthTokenResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.acaGetAuthToken

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = AcaGetAuthTokenResponse(coreResponse)
    }

    internal class AcaGetAuthTokenResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or a required field was missing, which keeps
         * isSuccess false.
         */
        var resCode: Int = -1
        var resMsg: String = ""
        var accessToken: String = ""
        var refreshToken: String = ""

        init {
            if (coreResponse.isSuccess) {
                runCatching {
                    resCode = contentJSONObject.getInt("res_code")
                    resMsg = contentJSONObject.optString("res_msg")

                    if (isSuccess) {
                        val resDataJsonObject: JSONObject? = contentJSONObject.optJSONObject("res_data")
                        if (resDataJsonObject != null) {
                            // getString throws if a token is absent, so a 200 reply that lacks one
                            // ends in onFailure with resCode reset to -1. If only refresh_token is
                            // missing, accessToken keeps the value it was given.
                            accessToken = resDataJsonObject.getString("access_token")
                            refreshToken = resDataJsonObject.getString("refresh_token")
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
            return resCode == 200
        }
    }
}
