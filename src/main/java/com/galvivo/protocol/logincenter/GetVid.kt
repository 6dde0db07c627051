/*
 * Sends a uid_list with the caller's vid, sessionkey and platform to the getVid URL and reads back
 * a vid_list. Building the body and encrypting it is left to LoginCenter; the reply becomes a
 * GetVidResponse only after toResponse runs.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * GetVid
 */
class GetVid : LoginCenter() {

    /**
     * Runs after LoginCenter's init, so these keys come after the common app and device keys in
     * jsonBody.
     */
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid_list)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    /**
     * Assigned only in toResponse, so reading it before a reply arrives throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetVidResponse
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    /**
     * GetVidResponse
     */
    class GetVidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {
        val vidList: MutableList<String> = ArrayList()

        init {
            // The parent init has already decrypted the reply and set errno, so only errno 0 or
            // 2300 lets parsing go on; otherwise vidList stays empty.
            if (isSuccess) {
                try {
                    // A missing vid_list gives null and leaves the list empty, and optString turns
                    // non-string entries into text.
                    val vidListJSON = contentJSONObject.optJSONArray("vid_list")
                    vidListJSON?.let {
                        for (i in 0 until it.length()) {
                            val vidStr = it.optString(i)
                            vidList.add(vidStr)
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
