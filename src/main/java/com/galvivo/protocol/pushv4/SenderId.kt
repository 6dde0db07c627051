/*
 * Asks the push v4 API for the app's sender ids and collects them into a list. The request body
 * gets its app id entry at construction and toCoreRequest sets the URL. toResponse builds
 * SenderIdResponse, which reads the ids only from a successful answer.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class SenderId : PushV4() {
    lateinit var response: SenderIdResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.senderId
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = SenderIdResponse(coreResponse)
    }

    class SenderIdResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        /** The app's sender ids; empty on failure. */
        val senderIds = ArrayList<String>()

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONArray("sender_ids")?.let {
                        // Keeps order and duplicates but skips blank entries, so ["a", "", "b"]
                        // gives [a, b]. A missing array leaves the list empty while code stays 0,
                        // so success alone does not guarantee any ids.
                        for (i in 0 until it.length()) it.optString(i).takeIf { id -> id.isNotBlank() }?.let(senderIds::add)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    code = -1
                    reason = "[Exception] $e"
                }
            }
        }
    }
}
