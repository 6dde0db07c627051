/*
 * Uploads the collected sessions and reads back limits for session logging. toCoreRequest points
 * the request at the session log URL and toResponse parses the reply. The two limits can be read
 * from response only after that.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class SessionLog : ActiveUser() {
    class SessionLogResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {
        /**
         * The defaults match the optInt fallbacks below, so a failed reply, a missing "config" or
         * a missing key all yield 1 and 0.
         */
        var session_max_num = 1
        var session_max_time = 0

        init {
            if (this.isSuccess) {
                try {
                    val config: JSONObject? = this.contentJSONObject.optJSONObject(
                        "config"
                    )
                    config?.apply {
                        // Example: config {"session_max_num":5} gives session_max_num 5 and
                        // session_max_time 0.
                        session_max_num = optInt("session_max_num", 1)
                        session_max_time = optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    // An exception keeps the defaults for anything not yet read and marks the
                    // response failed with errno -1.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: SessionLogResponse
        private set

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.sessionLog
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response =
            SessionLogResponse(
                coreResponse
            )
    }

    init {
        this.jsonBody.put(HiveKeys.KEY_api)
        this.jsonBody.put(HiveKeys.KEY_appid)
        this.jsonBody.put(HiveKeys.KEY_did)
        this.jsonBody.put(HiveKeys.KEY_game_language)
        this.jsonBody.put(HiveKeys.KEY_hive_country)
        this.jsonBody.put(HiveKeys.KEY_server_id)
        this.jsonBody.put(HiveKeys.KEY_sessions)
        this.jsonBody.put(HiveKeys.KEY_timezone)
    }
}
