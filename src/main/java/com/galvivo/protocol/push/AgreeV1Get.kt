/*
 * Fetches the push agreement for an app, device and vid, and reads back the agreement value and
 * the ad and night push flags. Fields go into the body in the constructor and the URL is set in
 * toCoreRequest. The response exists only after toResponse runs.
 */
package com.galvivo.protocol.push

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class AgreeV1Get : Push() {

    class AgreeV1GetResponse : Push.PushResponse {

        /**
         * These defaults remain when errno is not 0; agreement -1 means nothing was read.
         */
        var agreement = -1
        var adPush = true
        var nightPush = false

        constructor(coreResponse: Response) : super(coreResponse) {
            if (isSuccess) {
                try {
                    // getInt throws on a missing key, so one absent field sets errno to -1 and
                    // makes isSuccess false. Only 1 counts as on: ad_push 1 gives true, while 0 or
                    // 2 give false.
                    agreement = this.contentJSONObject.getInt("agreement")
                    adPush = this.contentJSONObject.getInt("ad_push") == 1
                    nightPush = this.contentJSONObject.getInt("night_push") == 1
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
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_vid)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Push.agreeV1Get
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreeV1GetResponse(coreResponse)
    }

    lateinit var response: AgreeV1Get.AgreeV1GetResponse
        private set
}
