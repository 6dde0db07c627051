/*
 * Sends the connect request with the common fields plus the idp and signature fields listed in
 * init, through the AuthV4 encryption path. ConnectResponse first runs the AuthV4Response
 * decryption and result parsing. It then keeps the data object from the decrypted JSON unchanged
 * for callers to read.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class Connect : AuthV4() {
    /**
     * Assigned only by toResponse, so read it only after the response has been handled; an earlier
     * read throws UninitializedPropertyAccessException.
     */
    lateinit var response: ConnectResponse
        private set

    init {
        jsonBody.run {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_sdk_version)
            put(HiveKeys.KEY_os_version)
            put(HiveKeys.KEY_os_api_level)
            put(HiveKeys.KEY_os)
            put(HiveKeys.KEY_device_model)
            put(HiveKeys.KEY_country)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_player_id)
            put(HiveKeys.KEY_idp_user_id)
            put(HiveKeys.KEY_idp_id)
            put(HiveKeys.KEY_idp_token)
            put(HiveKeys.KEY_public_key_url)
            put(HiveKeys.KEY_signature)
            put(HiveKeys.KEY_salt)
            put(HiveKeys.KEY_timestamp)
            put(HiveKeys.KEY_bundle_id)
        }
    }

    /**
     * The URL must be set before super.toCoreRequest, which serializes, signs and encrypts the
     * body.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.connect
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ConnectResponse(coreResponse)
    }

    class ConnectResponse(coreResponse: Response) : AuthV4.AuthV4Response(coreResponse) {
        var data: JSONObject? = null

        init {
            try {
                // optJSONObject returns null when data is missing or not an object. An exception
                // here resets resultCode to -1, so isSuccess turns false.
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
