/*
 * Sends a provisioning request carrying app, player, device, notice type, server and locale fields
 * to the notice-popup settle-bill URL. Its response type adds nothing beyond the base result code
 * and message, so callers check response.isSuccess and resultMsg after toResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class NoticePopupSettleBill : Provision() {

    /**
     * Set only by toResponse, so reading it beforehand throws.
     */
    lateinit var response: NoticePopupSettleBillResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
        jsonBody.put(HiveKeys.KEY_notice_type)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_interface_version)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_analytics_id)
    }


    override fun toCoreRequest(): Request {
        // No content type is set here, unlike the metadata request, so coreRequest keeps whatever
        // default it already has.
        coreRequest.url = UrlManager.Provision.noticePopupSettleBill
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NoticePopupSettleBillResponse(coreResponse)
    }

    class NoticePopupSettleBillResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
