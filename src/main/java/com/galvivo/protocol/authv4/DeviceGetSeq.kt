/*
 * Posts appid, player_id, device_key and did to UrlManager.AuthV4.deviceGetSeq and parses the seq
 * and device description that come back. The endpoint is set in toCoreRequest before the base
 * class builds the request. toResponse fills the lateinit response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class DeviceGetSeq : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_device_key)
        jsonBody.put(HiveKeys.KEY_did)
    }

    internal override fun toCoreRequest(): Request {
        // Must precede the base call so the returned request carries this URL.
        coreRequest.url = UrlManager.AuthV4.deviceGetSeq
        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceGetSeqResponse(coreResponse)
    }

    //response
    lateinit var response: DeviceGetSeqResponse
        private set

    class DeviceGetSeqResponse(coreResponse: Response): AuthV4Response(coreResponse) {
        //for success=true
        var seq: String = ""
        var os: String = ""
        var deviceModel: String = ""
        var deviceName: String = ""
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.run {
                        // If data is missing, all four strings stay empty and data stays null.
                        data = optJSONObject("data")?.run {
                            seq = optString("seq")
                            os = optString("os")
                            deviceModel = optString("device_model")
                            // If device_name is absent or empty, the key "deivce_name" is tried
                            // instead. For example, {"deivce_name":"Tab"} gives "Tab". If both
                            // keys are missing, the result is an empty string.
                            deviceName = optString("device_name").ifEmpty { optString("deivce_name") }
                            this
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse exception becomes failure code -1 with the exception text in
                    // resultMsg.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
