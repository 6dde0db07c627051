/*
 * Asks the push v4 API for the app's Firebase settings and reads them out of a successful answer.
 * The app id goes into the JSON body at construction. toCoreRequest sets the URL before PushV4
 * serializes that body, and toResponse builds FcmInfoResponse, whose four fields stay blank unless
 * the answer succeeded.
 */
package com.galvivo.protocol.pushv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The Firebase project the app's push goes through.
 */
class FcmInfo : PushV4() {
    /**
     * Set only by toResponse, so reading it before the answer arrives throws, as with any unset
     * lateinit property.
     */
    lateinit var response: FcmInfoResponse
        private set

    init {
        // The caller sets nothing, so the app is named here.
        jsonBody.put(HiveKeys.KEY_appid, Configuration.appId)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PushV4.fcmInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = FcmInfoResponse(coreResponse)
    }

    class FcmInfoResponse(coreResponse: Response) : PushV4Response(coreResponse) {
        var apiKey = ""
        var projectId = ""
        var applicationId = ""
        var senderId = ""

        /** True when the answer lacks any of the project's keys. */
        val isInvalidFcmInfo get() = apiKey.isBlank() || projectId.isBlank() || applicationId.isBlank()
        /**
         * Checked apart from the other keys, so a missing sender id alone does not make
         * isInvalidFcmInfo true.
         */
        val isEmptySenderId get() = senderId.isBlank()

        init {
            if (isSuccess) {
                try {
                    apiKey = contentJSONObject.optString("api_key")
                    projectId = contentJSONObject.optString("project_id")
                    applicationId = contentJSONObject.optString("application_id")
                    senderId = contentJSONObject.optString("sender_id")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting code to -1 turns isSuccess false, so a caller checking isSuccess
                    // treats the answer as failed even when some fields were already read.
                    code = -1
                    reason = "[Exception] $e"
                }
            }
        }
    }
}
