/*
 * Builds the adult-check request and parses its reply. The init block lists the body keys.
 * toCoreRequest sets the adult-check URL before AdultConfirm serializes the body. toResponse wraps
 * the core reply in AdultCheckResponse, which callers read through response once the exchange is
 * done.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import java.util.Locale

class AdultCheck : AdultConfirm() {
    class AdultCheckResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
        var adultCheckResult: String? = null
        var adultCheckResultCode: Int = -1
        var adultCheckResultMsg: String? = null
        var authUrl: String? = null
        var signature: String? = null
        var signatureResultCode: String? = null

        /**
         * Success depends only on result_code: a reply with result_code 0 gives true, while a
         * failed core response or a missing code leaves the default -1 and gives false.
         */
        override val isSuccess: Boolean get() = !adultCheckResultCode.equals(-1)
        /**
         * True only when result is Y or N in any case, so "y" passes; a null result makes both
         * comparisons false.
         */
        fun isSuccessYN(): Boolean = (("Y".uppercase(Locale.US) == adultCheckResult?.uppercase(Locale.US)) or ("N".uppercase(Locale.US) == adultCheckResult?.uppercase(Locale.US)))

        init {
            runCatching {
                // Fields are read only from a successful core response; otherwise all of them keep
                // their defaults.
                if (coreResponse.isSuccess) {
                    adultCheckResult = contentJSONObject.optString("result")
                    adultCheckResultCode = contentJSONObject.optInt("result_code", -1)
                    adultCheckResultMsg = contentJSONObject.optString("result_msg")
                    authUrl = contentJSONObject.optString("auth_url")
                    signature = contentJSONObject.optString("signature")
                    signatureResultCode = contentJSONObject.optString("signature_result_code")
                }
            }.onFailure { e ->
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // Only the result fields are reset here; authUrl and the signature fields keep
                // whatever was assigned before the failure.
                adultCheckResult = null
                adultCheckResultCode = -1
                adultCheckResultMsg = "[Exception] $e"
            }
        }
    }

    /**
     * Set by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: AdultCheckResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.adultCheck
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AdultCheckResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_world)
    }
}
