/*
 * Seeds the body with app, device, locale, referrer and module keys plus the certification key. It
 * sets the add-download url in toCoreRequest and stores the answer in toResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class AddDownload : Provision() {
    lateinit var response: AddDownloadResponse
        private set

    /**
     * Keys go in at construction with no value passed here, so a later setParam with the same key
     * works on this same jsonBody.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_referrer)
        jsonBody.put(HiveKeys.KEY_module_version)

        // 인증키 요청
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddDownloadResponse(coreResponse)
    }

    /**
     * Adds nothing to ProvisionResponse. Read response only after toResponse, because earlier
     * access throws UninitializedPropertyAccessException.
     */
    class AddDownloadResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
