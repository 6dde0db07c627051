/*
 * Writes a message to another user: construction seeds jsonBody with six field keys, toCoreRequest
 * sets the URL before the base class serializes that body, and the response reads uid, fbid and
 * two result flags once error_code is 0.
 */
package com.galvivo.protocol.socialfriendapi

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class MessageWrite : SocialFriendApi() {
    lateinit var response: MessageWriteResponse
        private set

    init {
        // Runs at construction, so these keys are on jsonBody before the caller can fill them and
        // before toCoreRequest turns it into bytes.
        jsonBody.put(HiveKeys.KEY_uid)
        jsonBody.put(HiveKeys.KEY_text)
        jsonBody.put(HiveKeys.KEY_picture)
        jsonBody.put(HiveKeys.KEY_thumbnail)
        jsonBody.put(HiveKeys.KEY_push)
        jsonBody.put(HiveKeys.KEY_invite)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialFriendApi.messageWrite
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MessageWriteResponse(coreResponse)
    }

    class MessageWriteResponse : SocialFriendApiResponse {
        var uid: String = ""
        var fbid: String = ""
        var pushResult: Boolean = false
        var inviteResult: Boolean = false

        constructor(coreResponse: Response) : super(coreResponse) {
            if(isSuccess) {
                try {
                    // optString and optBoolean return "" and false for absent keys, so a reply
                    // missing them still counts as success with those values.
                    uid = contentJSONObject.optString("uid")
                    fbid = contentJSONObject.optString("fbid")
                    pushResult = contentJSONObject.optBoolean("push_result")
                    inviteResult = contentJSONObject.optBoolean("invite_result")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting -1 makes isSuccess false even though the server sent error_code 0.
                    errorCode = -1
                    errorMsg = "[Exception] $e"
                }
            }
        }
    }
}
