/*
 * Builds a request to the country-code-by-IP endpoint and turns its reply into a country code.
 * toCoreRequest sets the URL and then defers to TimeZone, which writes jsonBody into the body.
 * toResponse runs the parent hook and then wraps the core response in GetCountryCodeByIpResponse.
 * That class's parent init reads result_code first, and only a zero result lets this init read the
 * nested country field.
 */
package com.galvivo.protocol.timezone

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetCountryCodeByIp: TimeZone() {

// =================================================================================
// Request
// =================================================================================

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.TimeZone.getCountryCodeByIp
        }
        // The URL is set before the parent call so that the parent's body step and
        // ProtocolRequest's final build both see it.
        return super.toCoreRequest()
    }

// =================================================================================
// Response
// =================================================================================

    lateinit var response: GetCountryCodeByIpResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        // Reading response before toResponse has run throws, because the property is lateinit.
        response = GetCountryCodeByIpResponse(coreResponse)
    }

// =================================================================================
// ProtocolResponse
// =================================================================================

    class GetCountryCodeByIpResponse(coreResponse: Response): TimeZone.ProvisionResponse(coreResponse) {

        var hiveCountry: String = ""

        init {
            // isSuccess is already settled here because the parent init runs first and sets
            // resultCode; a non-zero or missing result_code leaves hiveCountry empty.
            if (isSuccess) {
                try {
                    // If the "timezone" object is absent, the safe call gives null and the elvis
                    // keeps hiveCountry as "".
                    hiveCountry = contentJSONObject.optJSONObject("timezone")?.optString("country_code") ?: ""
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Forcing -1 turns isSuccess false even though result_code had been 0.
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }
    }
}
