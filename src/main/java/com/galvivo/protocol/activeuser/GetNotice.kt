/*
 * Asks the server for a notice to show the active user and turns the reply into flat fields. The
 * init block lists the body keys once per instance, toCoreRequest points the shared request at the
 * notice URL, and toResponse wraps the reply in GetNoticeResponse. Callers must call toResponse
 * before reading response, because reading a lateinit property earlier throws.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class GetNotice: ActiveUser() {
    /**
     * Parses only when the base marks the reply successful; otherwise every field keeps its
     * default, so notice_show stays -1.
     */
    class GetNoticeResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * -1 means nothing was parsed, 0 means the reply had no notice object, and 1 means the
         * fields below were filled.
         */
        var notice_show = -1
        var notice_title = ""
        var notice_message = ""
        var notice_button = ""
        var notice_action = -1
        var notice_url = ""
        var remaining_time = -1
        var notice_type = 0
        var button_list: JSONArray? = null

        init {
            if (this.isSuccess) {
                try {
                    val notice: JSONObject? = this.contentJSONObject.optJSONObject("notice")
                    if (notice == null) {
                        // 없으면
                        this.notice_show = 0
                    } else {
                        this.notice_show = 1
                        // The opt getters fall back instead of throwing: a missing "action" or
                        // "remaining_time" gives 0, not the -1 default, and a missing text key
                        // gives an empty string.
                        this.notice_type = notice.optInt("type")
                        this.notice_title = notice.optString("title")
                        this.notice_message = notice.optString("message")
                        this.notice_button = notice.optString("button")
                        this.notice_action = notice.optInt("action")
                        this.notice_url = notice.optString("url")
                        this.remaining_time = notice.optInt("remaining_time")
                        this.button_list = notice.optJSONArray("button_list")
                    }
                } catch (e: Exception) {
                    // Any failure keeps the fields already set and marks the response failed with
                    // errno -1.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: GetNoticeResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetNoticeResponse(coreResponse)
    }

    init {
        this.jsonBody.put(HiveKeys.KEY_agreement_sms)
        this.jsonBody.put(HiveKeys.KEY_agreement_version)
        this.jsonBody.put(HiveKeys.KEY_api)
        this.jsonBody.put(HiveKeys.KEY_appid)
        this.jsonBody.put(HiveKeys.KEY_appversion)
        this.jsonBody.put(HiveKeys.KEY_app_version_display)
        this.jsonBody.put(HiveKeys.KEY_country)
        this.jsonBody.put(HiveKeys.KEY_did)
        this.jsonBody.put(HiveKeys.KEY_game_language)
        this.jsonBody.put(HiveKeys.KEY_hive_country)
        this.jsonBody.put(HiveKeys.KEY_language)
        this.jsonBody.put(HiveKeys.KEY_mdn)
        this.jsonBody.put(HiveKeys.KEY_platform)
        this.jsonBody.put(HiveKeys.KEY_server_id)
        this.jsonBody.put(HiveKeys.KEY_timezone)
    }
}
