/*
 * Sends an analytics log. The initializer fills the JSON body with device, app and game fields
 * plus the log body. toCoreRequest points the request at the analytics log URL before the parent
 * compresses the body. toResponse wraps the reply in AnalyticsLogResponse.
 */
package com.galvivo.protocol.analytics

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

@Suppress("unused")

class AnalyticsLog : Analytics() {
    class AnalyticsLogResponse : AnalyticsResponse {
        constructor(coreResponse: Response) : super(coreResponse)
    }

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: AnalyticsLogResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appId)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_channel)
        jsonBody.put(HiveKeys.KEY_company)
        jsonBody.put(HiveKeys.KEY_companyIndex)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_cpu)
        jsonBody.put(HiveKeys.KEY_device_language)
        jsonBody.put(HiveKeys.KEY_game)
        jsonBody.put(HiveKeys.KEY_gameLanguage)
        jsonBody.put(HiveKeys.KEY_logBody)
        jsonBody.put(HiveKeys.KEY_market)
        jsonBody.put(HiveKeys.KEY_model)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_sdk_version)
    }

    //============================================================
    // Internal method
    //============================================================
    override fun toCoreRequest(): Request {
        // The URL is set before delegating, so it is already on coreRequest when the parent chain
        // returns the request.
        coreRequest.url = UrlManager.Analytics.analyticsLog
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        // Analytics.toResponse does nothing. The reply is parsed by AnalyticsLogResponse, whose
        // success comes from the reply's "success" field and defaults to false.
        super.toResponse(coreResponse)
        response = AnalyticsLogResponse(coreResponse)
    }
}
