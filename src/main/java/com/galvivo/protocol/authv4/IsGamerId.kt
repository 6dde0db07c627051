/*
 * Builds an AuthV4 request whose body carries appid and hive_country, points it at the isGamerId
 * URL, and parses the reply into IsGamerIdResponse. The caller must let toResponse run before
 * reading response, since that lateinit field is set only there.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class IsGamerId: AuthV4() {

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }

    class IsGamerIdResponse(coreResponse: Response) : AuthV4Response(coreResponse) {

        /**
         * signature and url stay empty strings when the call failed, when data is absent, or when
         * the key is missing, because optString falls back to an empty string.
         */
        var signature: String = ""
        var url: String = ""
        var data : JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")?.apply {
                        signature = optString("signature")
                        url = optString("url")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e",Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: IsGamerIdResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.isGamerId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }
}
