/*
 * Asks the push server for the sender for an app and stores it in SenderResponse.sender. The
 * request carries appid plus whatever putCI adds, and response is set only by toResponse.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Sender : Push() {

    class SenderResponse : Push.PushResponse {

        var sender = ""

        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    // This is read only when errno is 0. A missing sender key throws and resets
                    // errno to -1, so isSuccess turns false and sender stays empty.
                    sender = this.contentJSONObject.getString("sender")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.sender
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderResponse(coreResponse)
    }

    lateinit var response: Sender.SenderResponse
        private set
}
