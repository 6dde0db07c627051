/*
 * Sends the download variant of the active-user request, which carries device, app and environment
 * fields in jsonBody. toCoreRequest sets the download URL and defers signing and encryption to the
 * base class. DownloadResponse runs after the base init has decrypted the reply and read errno,
 * then extracts the device id and optional session limits from the content.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Download : ActiveUser() {

    /**
     * Assigned only in toResponse; reading it before a reply is handled throws.
     */
    lateinit var response: DownloadResponse
        private set

    init {
        // 广告ID
        jsonBody.put(HiveKeys.KEY_advertising_id)
        // 是否同意active_user
        jsonBody.put(HiveKeys.KEY_agreement)
        // 安卓ID
        jsonBody.put(HiveKeys.KEY_android_id)
        // 接口版本
        jsonBody.put(HiveKeys.KEY_api)
        // 应用id
        jsonBody.put(HiveKeys.KEY_appid)
        // 应用版本
        jsonBody.put(HiveKeys.KEY_appversion)
        // 应用版本显示名
        jsonBody.put(HiveKeys.KEY_app_version_display)
        // Blue Stacks模拟器
        jsonBody.put(HiveKeys.KEY_bluestacks)
        // 区域
        jsonBody.put(HiveKeys.KEY_country)
        // 设备型号
        jsonBody.put(HiveKeys.KEY_device)
        // 设备token
        jsonBody.put(HiveKeys.KEY_device_token)
        // 唯一设备id
        jsonBody.put(HiveKeys.KEY_did)
        // 模拟器
        jsonBody.put(HiveKeys.KEY_emulator)
        // 游戏语言
        jsonBody.put(HiveKeys.KEY_game_language)
        // 非法操作
        jsonBody.put(HiveKeys.KEY_hacking)
        jsonBody.put(HiveKeys.KEY_hive_country)
        // 语言
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mac)
        jsonBody.put(HiveKeys.KEY_mdn)
        // 系统版本
        jsonBody.put(HiveKeys.KEY_osversion)
        // 平台
        jsonBody.put(HiveKeys.KEY_platform)
        // 应用来源
        jsonBody.put(HiveKeys.KEY_referrer)
        // 游戏角色所在服
        jsonBody.put(HiveKeys.KEY_server_id)
        // 时区
        jsonBody.put(HiveKeys.KEY_timezone)
        jsonBody.put(HiveKeys.KEY_udid)
        // 供应商识别码
        jsonBody.put(HiveKeys.KEY_vendor_id)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.download
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DownloadResponse(coreResponse)
    }

    class DownloadResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        var did = ""
        /**
         * Defaults to 1 when the reply has no config object or no such key.
         */
        var session_max_num = 1
        var session_max_time = 0

        init {
            // The base init has already set errno, so these fields are read only for a reply it
            // accepted.
            if (isSuccess) {
                try {
                    // optString gives "" for a missing key and the text "null" for a JSON null;
                    // both end up as "".
                    did = contentJSONObject.optString("did").let { if (it == "null") null else it } ?: ""
                    val config = contentJSONObject.optJSONObject("config")
                    // Without a config object both session values keep their defaults of 1 and 0.
                    if (config != null) {
                        session_max_num = config.optInt("session_max_num", 1)
                        session_max_time = config.optInt("session_max_time", 0)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Resetting errno makes isSuccess false even when the server reported success.
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
