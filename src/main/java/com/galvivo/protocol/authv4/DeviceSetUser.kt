/*
 * Builds the AuthV4 device-set-user request. The constructor registers ten body keys, and
 * toCoreRequest points the shared core request at the deviceSetUser URL before the base class
 * builds it. toResponse then wraps the server reply. Callers must call toResponse before reading
 * response, because the lateinit property throws until then.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceSetUser : AuthV4() {
    lateinit var response: DeviceSetUserResponse

    /**
     * seq and device_key are read from the data object only when the base response reports
     * success. If the data object is missing, both stay as empty strings. Any exception during
     * parsing turns the result into code -1 with the exception text.
     */
    class DeviceSetUserResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var seq = ""
        var deviceKey = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.let {
                        seq = it.optString("seq")
                        deviceKey = it.optString("device_key")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_phone_number)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_signature)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_device_name)
        jsonBody.put(HiveKeys.KEY_did)
    }

    override fun toCoreRequest(): Request{
        coreRequest.url = UrlManager.AuthV4.deviceSetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceSetUserResponse(coreResponse)
    }
}
