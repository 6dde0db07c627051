/*
 * Base for IAP verify requests and their replies. Its init adds a shared set of HiveKeys entries
 * to the JSON body. Subclasses add their own keys, set the URL and then call toCoreRequest here,
 * which serializes the body. IapV4VerifyResponse reads the result code, the message and an
 * optional notice popup from the reply, and its isSuccess depends on the result code alone.
 */
package com.galvivo.protocol.iapv4verify

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class IapV4Verify : ProtocolRequest() {
    init {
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
    }

    override fun toCoreRequest(): Request {
        // putCI runs before toString, so whatever it adds is in the serialized body, and keys
        // added after this line would not be sent.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty because subclasses build their own typed response after calling this.
     */
    override fun toResponse(coreResponse: Response) {
    }

    open class IapV4VerifyResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * The value stays -1 when the reply fails or parsing throws, so isSuccess is false in
         * those cases.
         */
        var iapV4VerifyResult = -1
        var iapV4VerifyResultMsg = ""
        var title = ""
        var message = ""
        var email = ""
        var mdn = ""
        var button = ""
        var buttonUrl = ""
        var buttonAction = 0
        var isShowDialog: Boolean = false
        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when result is missing or can't be read as a number, and the
                    // outer catch turns that into -1 and an exception message.
                    iapV4VerifyResult = contentJSONObject.getInt("result")
                    iapV4VerifyResultMsg = contentJSONObject.optString("result_msg")

                    try {
                        // Without notice_msg_info no popup is shown. When it is present, every
                        // popup field is read and btn_action defaults to 3.
                        contentJSONObject.optJSONObject("notice_msg_info").apply {
                            this?.let {
                                title = it.optString("title")
                                message = it.optString("message")
                                email = it.optString("email")
                                mdn = it.optString("phone_number")
                                button = it.optString("btn_text")
                                buttonAction = it.optInt("btn_action", 3)
                                buttonUrl = it.optString("btn_redirect_url")
                                isShowDialog = true
                            } ?: run {
                                isShowDialog = false
                            }
                        }
                    } catch (e: Exception) {
                        Logger.protocolLog("create Response Popup-data Exception: $e, \noriginal: \n${contentJSONObject}", Logger.LogType.Warning)
                        isShowDialog = false
                    }

                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                iapV4VerifyResult = -1
                iapV4VerifyResultMsg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean
            get() = iapV4VerifyResult == 0
    }
}
