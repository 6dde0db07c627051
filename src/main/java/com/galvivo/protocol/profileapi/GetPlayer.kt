/*
 * Fetches player profile data over the encrypted profile API. The request body is built here,
 * while ProfileApi signs, encrypts, verifies and decrypts. GetPlayerResponse then pulls the "data"
 * array out of the decrypted JSON.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

internal class GetPlayer : ProfileApi() {

    class GetPlayerResponse(coreResponse: Response) : ProfileApiResponse(coreResponse) {
        /**
         * Stays null when the reply failed or has no usable "data" array.
         */
        var data : JSONArray? = null

        /**
         * Runs after ProfileApiResponse's init, so isSuccess already reflects the decrypted
         * result_code. If "data" is missing or is not an array, getJSONArray throws and resultCode
         * becomes -1, which turns isSuccess false.
         */
        init {
            if(isSuccess) {
                try {
                    data = contentJSONObject!!.getJSONArray("data")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), type = Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response : GetPlayerResponse
        private set

    override fun toCoreRequest() : Request {
        coreRequest.url = UrlManager.ProfileApi.getPlayer
        return super.toCoreRequest() //암호화 하도록.
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetPlayerResponse(coreResponse)
    }

    /**
     * These are the body keys the profile server needs to identify the player and app.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_origin)
    }
}
