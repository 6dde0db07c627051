/*
 * Builds the info provision request and, on reply, updates the mirror URL held by UrlManager. It
 * follows the same call order as the other provision requests: the URL is set on coreRequest
 * before the base class builds the request, and the base class handles the reply before
 * GetInfoResponse reads it.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetInfo() : Provision() {
    lateinit var response: GetInfoResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_agreement)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetInfoResponse(coreResponse)
    }

    class GetInfoResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {

        /**
         * Runs whether or not isSuccess is true. The mirror URL changes only when data.mirror is
         * present as an object, so a reply without it leaves UrlManager as it was.
         */
        init {
            contentJSONObject
                .optJSONObject("data")
                ?.optJSONObject("mirror")
                ?.let {
                    UrlManager.setMirrorUrl(it)
                }
        }

    }
}
