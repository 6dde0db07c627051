/*
 * Builds the offerwall reward request through the shared offerwall path: its constructor fills the
 * body keys, toCoreRequest targets the reward URL, and toResponse stores a RewardResponse whose
 * success depends on the server error code being 0.
 */
package com.galvivo.protocol.offerwall

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Reward : Offerwall() {
    /**
     * Available only after toResponse has run; reading it before that throws.
     */
    lateinit var response: RewardResponse
        private set

    /**
     * The URL must be set before super.toCoreRequest, which builds the request.
     */
    override fun toCoreRequest() : Request {
        coreRequest.url = UrlManager.Offerwall.reward
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = RewardResponse(coreResponse)
    }

    class RewardResponse(coreResponse: Response) : OfferwallResponse(coreResponse)

    /**
     * The same key set as Init except KEY_oq_vid, which is not sent here.
     */
    init {
        jsonBody.put(HiveKeys.KEY_oq_appid)
        jsonBody.put(HiveKeys.KEY_oq_did)
        jsonBody.put(HiveKeys.KEY_oq_advertising_id)
        jsonBody.put(HiveKeys.KEY_oq_is_limit_ad_tracking)
        jsonBody.put(HiveKeys.KEY_oq_uid)
        jsonBody.put(HiveKeys.KEY_oq_mac)
        jsonBody.put(HiveKeys.KEY_oq_devicetype)
        jsonBody.put(HiveKeys.KEY_oq_lan)
        jsonBody.put(HiveKeys.KEY_oq_con)
        jsonBody.put(HiveKeys.KEY_oq_osver)
        jsonBody.put(HiveKeys.KEY_oq_libver)
        jsonBody.put(HiveKeys.KEY_oq_appver)
        jsonBody.put(HiveKeys.KEY_oq_appvercode)
    }
}
