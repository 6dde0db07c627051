/*
 * Serves as the base reply for chat calls. It reads a numeric "code" and a "message" from the
 * content, and success is judged by that code, not by the parent's result.
 */
package com.galvivo.protocol.chat

import com.galvivo.core.Logger
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolResponse

open class ChatResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
    var code: Int = -1
    var message: String = ""
    var resultMessage: String? = null

    init {
        try {
            // A missing code gives -1. If reading the content throws before this assignment, code
            // also stays -1, so isSuccess reports failure.
            code = contentJSONObject.optInt("code", -1)
            message = contentJSONObject.optString("message")
        } catch (ex: Exception) {
            Logger.protocolLog("$ex", Logger.LogType.Warning)
            resultMessage = "[Exception] $ex"
        }
    }

    /**
     * Only code 0 counts as success. For example, code 404 or the default -1 gives false.
     */
    override val isSuccess: Boolean
        get() = (code == 0)
}
