/*
 * Sends app, device, player, agreement and theme keys plus the certification key to the
 * agreement-determine url, and parses the answer the way GetAgreementResponse reads "data".
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Asks which agreements the signed-in player still has to see. The answer has the same shape as
 * GetAgreement's.
 */
class AgreementDetermineBasePlayer : Provision() {
    lateinit var response: AgreementDetermineBasePlayerResponse
        private set

    /**
     * Unlike GetAgreement, the body carries the player id and no mdn keys.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_hive_theme)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.agreementDetermineBasePlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementDetermineBasePlayerResponse(coreResponse)
    }

    /**
     * Inheriting GetAgreementResponse gives the same agreement, review url, country and
     * maintenance fields, filled only when the provision response reports success.
     */
    class AgreementDetermineBasePlayerResponse(coreResponse: Response) : GetAgreement.GetAgreementResponse(coreResponse)
}
