/*
 * Sends device and app identifiers, including did, and reads back the did the server returns.
 * toCoreRequest sets the update URL and toResponse wraps the reply. did can be read from response
 * only once toResponse has run.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class UpdateDid : ActiveUser() {
    class UpdateDidResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * Stays empty when the reply failed, lacks "did" or holds a JSON null.
         */
        var did: String = ""

        init {
            if (this.isSuccess) {
                try {
                    // a JSON null comes back from optString as the text "null"
                    did = contentJSONObject.optString("did").let {
                        // The text "null" becomes Kotlin null here, so the elvis below turns it
                        // into "". A missing key already gives "" from optString, and
                        // {"did":"abc"} gives "abc".
                        if (it == "null") {
                            null
                        } else {
                            it
                        }
                    } ?: ""
                } catch (e: Exception) {
                    // Any exception lands here, not only a JSON one; did keeps the value set
                    // before the failure and errno becomes -1.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[JSONException] $e"
                }
            }
        }
    }

    lateinit var response: UpdateDidResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.updateDid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response =
            UpdateDidResponse(
                coreResponse
            )
    }

    /**
     * The body has twenty-two keys, the longest of these requests, all set once when the object is
     * constructed.
     */
    init {
        this.jsonBody.put(HiveKeys.KEY_advertising_id)
        this.jsonBody.put(HiveKeys.KEY_android_id)
        this.jsonBody.put(HiveKeys.KEY_api)
        this.jsonBody.put(HiveKeys.KEY_appid)
        this.jsonBody.put(HiveKeys.KEY_appversion)
        this.jsonBody.put(HiveKeys.KEY_app_version_display)
        this.jsonBody.put(HiveKeys.KEY_country)
        this.jsonBody.put(HiveKeys.KEY_device)
        this.jsonBody.put(HiveKeys.KEY_did)
        this.jsonBody.put(HiveKeys.KEY_emulator)
        this.jsonBody.put(HiveKeys.KEY_game_language)
        this.jsonBody.put(HiveKeys.KEY_hacking)
        this.jsonBody.put(HiveKeys.KEY_hive_country)
        this.jsonBody.put(HiveKeys.KEY_language)
        this.jsonBody.put(HiveKeys.KEY_mdn)
        this.jsonBody.put(HiveKeys.KEY_os_api_level)
        this.jsonBody.put(HiveKeys.KEY_osversion)
        this.jsonBody.put(HiveKeys.KEY_platform)
        this.jsonBody.put(HiveKeys.KEY_server_id)
        this.jsonBody.put(HiveKeys.KEY_timezone)
        this.jsonBody.put(HiveKeys.KEY_vendor_id)
        this.jsonBody.put(HiveKeys.KEY_zone)
    }
}
