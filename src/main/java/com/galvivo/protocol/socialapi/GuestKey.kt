/*
 * Fetches the guest public key and its signature and wraps the reply. The URL is set here and body
 * encoding is left to SocialApi. After the base parses error_code, GuestKeyResponse stamps the
 * payload type as guest/create.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

/**
 * requests the guest public key and its signature
 */
class GuestKey : SocialApi() {

    /**
     * response:
     *  public_key
     *  signature
     */
    lateinit var response: GuestKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.guestKey

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = GuestKeyResponse(coreResponse)
    }

    class GuestKeyResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        var jsonResponseData: JSONObject = JSONObject()

        init {
            // This gate checks only that both public_key and signature exist, not error_code, so a
            // reply carrying both keys is wrapped even when isSuccess is false.
            if (contentJSONObject.has("public_key")
                && contentJSONObject.has("signature")
            ) {
                try {
                    jsonResponseData = contentJSONObject
                    if (jsonResponseData.has("type")) {
                        jsonResponseData.remove("type")
                    }
                    // Any type sent by the server is dropped, so the field always reads
                    // guest/create once this block runs.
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
