/*
 * Fetches the list of allowed domains for the active user and stores it in the process-wide
 * Configuration. toCoreRequest sets the request URL and toResponse builds the typed response.
 * Building that response also writes Configuration.whiteListDomains as a side effect.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class GetWhiteListDomainByActiveUser: ActiveUser() {
    class GetWhiteListDomainByActiveUserResponse(coreResponse: Response):ActiveUserResponse(coreResponse) {
        var whiteListJSONArray: JSONArray? = null

        init {
            if (this.isSuccess) {
                try {
                    val data: JSONObject? = contentJSONObject.optJSONObject("data")
                    // A missing "data" or "white_list" leaves whiteListJSONArray null and
                    // Configuration untouched, so any value stored earlier stays.
                    data?.let {
                        whiteListJSONArray = it.optJSONArray("white_list")
                        whiteListJSONArray?.let {
                            // The list is stored as the array's JSON text, for example ["x","y"].
                            Configuration.whiteListDomains = it.toString()
                        }
                    }

                    // Both values come from the same "error" key. errno gets its integer value,
                    // which is 0 when the key is absent or not a number. error gets its text,
                    // which is empty when the key is absent. Both replace whatever the base set.
                    this.errno = contentJSONObject.optInt("error")
                    contentJSONObject.optString("error")?.let {
                        error = it
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetWhiteListDomainByActiveUserResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getWhiteListDomainByActiveUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetWhiteListDomainByActiveUserResponse(coreResponse)
    }

    init {
        this.jsonBody.put(HiveKeys.KEY_api)
        this.jsonBody.put(HiveKeys.KEY_appid)
        this.jsonBody.put(HiveKeys.KEY_app_version)
        this.jsonBody.put(HiveKeys.KEY_app_version_display)
        this.jsonBody.put(HiveKeys.KEY_device_country)
        this.jsonBody.put(HiveKeys.KEY_os_version)
        this.jsonBody.put(HiveKeys.KEY_os)
        this.jsonBody.put(HiveKeys.KEY_sdk_version)
        this.jsonBody.put(HiveKeys.KEY_os_api_level)
        this.jsonBody.put(HiveKeys.KEY_timestamp)
        this.jsonBody.put(HiveKeys.KEY_timezone_offset)
    }
}
