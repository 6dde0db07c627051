/*
 * Sends a push confirmation for an app, device and vid, tagged with country, language, send type
 * and bulk id. The result is only PushResponse's errno and error.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Confirm : Push() {

    class ConfirmResponse(coreResponse: Response) : Push.PushResponse(coreResponse) {}

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_sendtype)
        jsonBody.put(HiveKeys.KEY_bulk_id)

    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.confirm
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Must run before response is read, because reading the lateinit property earlier throws.
        response = ConfirmResponse(coreResponse)
    }

    lateinit var response: Confirm.ConfirmResponse
        private set
}
