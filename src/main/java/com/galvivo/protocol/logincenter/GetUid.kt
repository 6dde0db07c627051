/*
 * Sends a vid_list with the caller's vid, sessionkey and platform to the getUid URL and reads back
 * a uid_list. Building the body and encrypting it is left to LoginCenter; the reply becomes a
 * GetUidResponse only after toResponse runs.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * GetUid
 */
class GetUid : LoginCenter() {

    /**
     * Runs after LoginCenter's init, so these keys come after the common app and device keys in
     * jsonBody.
     */
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_vid_list)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it before a reply arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetUidResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    /**
     * GetUidResponse
     */
    class GetUidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        val uidList: MutableList<String> = ArrayList()

        init {
            // The parent init has already decrypted the reply and set errno, so only errno 0 or
            // 2300 lets parsing go on; otherwise uidList stays empty.
            if (isSuccess) {
                try {
                    // A missing uid_list gives null and leaves the list empty, and optString turns
                    // non-string entries into text.
                    val uidListJSON = contentJSONObject.optJSONArray("uid_list")
                    uidListJSON?.let {
                        for (i in 0 until it.length()) {
                            val uidStr = it.optString(i)
                            uidList.add(uidStr)
                        }
                    }
                } catch (e: Exception) {
                    // Any parse failure marks the whole response failed, with errno -1 and the
                    // exception text in error.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }

}
