/*
 * Builds the profile image upload request. The constructor fills jsonBody with thirteen HiveKeys
 * entries, from app and device details through profile_name and image_data. toCoreRequest points
 * the shared coreRequest at the upload-file URL and then hands off to ProfileApi. toResponse wraps
 * the reply in UploadFileResponse.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class UploadFile : ProfileApi() {
    /**
     * Assigned only in toResponse; reading it earlier throws UninitializedPropertyAccessException,
     * and the private setter stops callers from replacing it.
     */
    lateinit var response: UploadFileResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_profile_name)
        jsonBody.put(HiveKeys.KEY_image_data)
    }

    /**
     * The URL is set before delegating, so coreRequest already carries it when the base class
     * returns the request.
     */
    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.ProfileApi.uploadFile
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        // The base class handles the reply first; only then is the typed response built from the
        // same core response.
        super.toResponse(coreResponse)
        this.response = UploadFileResponse(coreResponse)
    }

    class UploadFileResponse(response: com.galvivo.core.Response) : ProfileApiResponse(response)
}
