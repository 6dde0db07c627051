/*
 * Sends the player's profile and device details through the encrypted profile API. Its constructor
 * lists the body keys, toCoreRequest sets the upload URL, and ProfileApi signs and encrypts the
 * body. The reply becomes an UploadResponse whose success is a non-negative result_code.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Upload : ProfileApi() {

    class UploadResponse(coreResponse: Response) : ProfileApiResponse(coreResponse)

    /**
     * Filled only by toResponse; reading it before a reply arrives throws.
     */
    lateinit var response : UploadResponse
        private set

    /**
     * Sets the URL, then delegates so ProfileApi signs and encrypts the body.
     */
    override fun toCoreRequest() : Request {
        coreRequest.url = UrlManager.ProfileApi.upload
        return super.toCoreRequest() //암호화 하도록.
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = UploadResponse(coreResponse)
    }

    /**
     * Adds device, OS, locale and profile keys to the player and app keys that GetPlayer also
     * sends.
     */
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
        jsonBody.put(HiveKeys.KEY_profile_img)
        jsonBody.put(HiveKeys.KEY_profile_name)
    }
}
