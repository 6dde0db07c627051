/*
 * Requests a guest account from the guest-generate endpoint and wraps the reply. toCoreRequest
 * only picks the URL and leaves body encoding to SocialApi. toResponse lets the base parse the
 * common error fields first, then builds GuestGeneratedResponse, which callers read from response.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class GuestGenerate : SocialApi() {

    /**
     return value:
     JSONObject
     String type             게스트 요청
     String physical_address 디바이스 고유 식별값
     String guest_id
     String mac_address
     */
    lateinit var response: GuestGeneratedResponse
        private set

    internal var tempData = 0

    override fun toCoreRequest(): Request {
        // The URL must be set before super.toCoreRequest, which encodes the body and passes the
        // request on.
        coreRequest.url = UrlManager.SocialApi.guestGenereate
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GuestGeneratedResponse(coreResponse)
    }

    class GuestGeneratedResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        var jsonResponseData: JSONObject = JSONObject()

        init {
            // isSuccess is the base's error_code == 0, already parsed by the SocialApiResponse
            // init, which runs first; on failure jsonResponseData stays an empty JSONObject.
            if (isSuccess) {
                try {
                    jsonResponseData = contentJSONObject
                    if (jsonResponseData.has("type")) {
                        jsonResponseData.remove("type")
                    }
                    jsonResponseData.put("type", "guest/create")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }


}
