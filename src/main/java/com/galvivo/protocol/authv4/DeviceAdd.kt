/*
 * Posts player, signature, device key and device description fields to UrlManager.AuthV4.deviceAdd
 * and parses the reply. toCoreRequest sets the endpoint and defers to the base class. toResponse
 * must be called before response is read, because response is lateinit.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceAdd : AuthV4() {
    init {
        // Only key names are listed; values come from outside this class.
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_device_name)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Set before the base call so the returned request targets this endpoint.
        coreRequest.url = UrlManager.AuthV4.deviceAdd
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Assigned after base handling; each call replaces any earlier response.
        response = DeviceAddResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceAddResponse
        private set

    class DeviceAddResponse(coreResponse: Response): AuthV4Response(coreResponse) {
        //for success=true
        var seq: String = ""
        var deviceKey: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        // seq and deviceKey are read only when data exists. Otherwise both stay
                        // empty strings and data is null, even though isSuccess is true.
                        data = optJSONObject("data")?.run {
                            seq = optString("seq")
                            deviceKey = optString("device_key")
                            this
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse exception downgrades the reply to failure code -1 with the exception
                    // text in resultMsg.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
