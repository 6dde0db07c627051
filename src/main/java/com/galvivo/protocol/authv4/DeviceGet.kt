/*
 * Posts appid, player_id and did to UrlManager.AuthV4.deviceGet and parses the returned player
 * phone details and device array. toCoreRequest sets the endpoint and delegates. toResponse builds
 * the response, which must not be read earlier because it is lateinit.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class DeviceGet : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Set before the base call so the returned request uses this endpoint.
        coreRequest.url = UrlManager.AuthV4.deviceGet
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceGetResponse
        private set

    class DeviceGetResponse(coreResponse: Response): AuthV4Response(coreResponse) {
        //for success=true
        var playerId: Long = 0
        var phoneCode: String = ""
        var phoneNumber: String = ""
        var device: JSONArray? = null
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        // Every field is read from data. If data is absent, playerId stays 0, both
                        // phone strings stay empty and device stays null.
                        data = optJSONObject("data")?.run {
                            // optLong yields 0 when player_id is missing or cannot be read as a
                            // number.
                            playerId = optLong("player_id")
                            phoneCode = optString("phone_code")
                            phoneNumber = optString("phone_number")
                            // device is null when the key is absent or its value is not a JSON
                            // array.
                            device = optJSONArray("device")
                            this
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Any parse exception marks the reply failed with code -1, keeping fields
                    // already assigned.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
