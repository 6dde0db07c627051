/*
 * Base for the IAP v4 protocol calls. Its init puts the common app, device, user and session keys
 * into jsonBody, and each subclass init adds its own keys afterwards, because Kotlin runs the
 * superclass init first. A subclass sets coreRequest.url in toCoreRequest and then calls this one,
 * which runs putCI and turns jsonBody into the request body, so keys put after that call are not
 * sent. IapV4Response reads the shared result and an optional notice popup, and subclass responses
 * read more fields only when isSuccess holds.
 */
package com.galvivo.protocol.iapv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class IapV4 : ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_market_id)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_vid)
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_vid_sessionkey)
        jsonBody.put(HiveKeys.KEY_uid_sessionkey)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_vid_type)
        jsonBody.put(HiveKeys.KEY_api_ver)
    }

    override fun toCoreRequest(): Request {

        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        return super.toCoreRequest()
    }

    /**
     * Intentionally does nothing, but each subclass still calls it before building its own
     * response.
     */
    override fun toResponse(coreResponse: Response) {

    }

    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * -1 means there is no valid result, and it stays -1 when coreResponse itself did not
         * succeed.
         */
        var iapV4Result = -1
        var iapV4ResultMsg = ""
        var title = ""
        var message = ""
        var email = ""
        var mdn = ""
        var button = ""
        var buttonUrl = ""
        var buttonAction = 0
        var isShowDialog = false

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws if result is absent or not a number, and the outer catch then
                    // sets result -1 with the exception text as the message.
                    iapV4Result = contentJSONObject.getInt("result")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")
                    try {
                        val notice_msg_info = contentJSONObject.optJSONObject("notice_msg_info")
                        isShowDialog = if (notice_msg_info != null) {
                            title = notice_msg_info.optString("title")
                            message = notice_msg_info.optString("message")
                            email = notice_msg_info.optString("email")
                            mdn = notice_msg_info.optString("phone_number")
                            button = notice_msg_info.optString("btn_text")
                            // When btn_action is missing, 3 is used.
                            buttonAction = notice_msg_info.optInt("btn_action", 3)
                            buttonUrl = notice_msg_info.optString("btn_redirect_url")
                            true
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        // A bad popup block only turns the dialog off; the result and message
                        // already read are kept.
                        Logger.protocolLog("create Response Popup-data Exception: " + e + ", \noriginal: \n" + contentJSONObject, Logger.LogType.Warning)
                        isShowDialog = false
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                iapV4Result = -1
                iapV4ResultMsg = "[Exception] $e"
            }
        }

        /**
         * Only result 0 counts as success, so a reply with result 5 over a successful transport
         * still fails. Subclass init blocks read this after this init has set the result.
         */
        override val isSuccess: Boolean
            get() = iapV4Result == 0
    }
}
