/*
 * Sends the ad and night push choices for an app, device and vid; success comes only from errno,
 * since AgreeV1SetResponse adds nothing to PushResponse.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class AgreeV1Set : Push() {

    class AgreeV1SetResponse(coreResponse: Response) : Push.PushResponse(coreResponse) {}

    /**
     * All five fields are put here, before Push.toCoreRequest serializes the body.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_ad_push)
        jsonBody.put(HiveKeys.KEY_night_push)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.agreeV1Set
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreeV1SetResponse(coreResponse)
    }

    lateinit var response: AgreeV1Set.AgreeV1SetResponse
        private set
}
