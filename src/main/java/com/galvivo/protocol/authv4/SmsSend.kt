/*
 * Builds the AuthV4 request that sends an SMS code. The body is given the app, player, phone
 * number, phone code, type and use_api keys. After the URL is set, toCoreRequest hands off to the
 * parent. The reply's "data" object is then unpacked into a signature that the later SmsVerify
 * request expects under its signature key.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class SmsSend : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_type)
        jsonBody.put(HiveKeys.KEY_use_api)
    }

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.AuthV4.smsSend
        return super.toCoreRequest()
    }

    lateinit var response: SmsSendResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = SmsSendResponse(coreResponse)
    }

    internal class SmsSendResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * Stays "" when the reply has no "data" object. optString also yields "" when "data" has
         * no "signature" entry.
         */
        var signature: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    val data = contentJSONObject.optJSONObject("data")
                    if (null != data) {
                        this.signature = data.optString("signature")
                    }

                    // This is stored even when it is null, so a success reply without "data"
                    // leaves data null and signature empty.
                    this.data = data

                } catch (ex: Exception) {
                    Logger.protocolLog("$ex", Logger.LogType.Warning)
                    // A parse failure turns the success into a failure: resultCode becomes -1 and
                    // the exception text goes into resultMsg.
                    resultCode = -1
                    resultMsg = "[Exception] $ex"
                }
            }
        }
    }
}
