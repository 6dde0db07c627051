package com.galvivo.social

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.socialotherapi.SaveDataUpload

/**
 * Builds each request reflectively, so the request class needs a no-arg constructor.
 */
object SaveDataUploadFactory: () -> ProtocolRequest {
    /**
     * Each call returns a new request rather than a shared one.
     */
    override fun invoke(): ProtocolRequest {
        return SaveDataUpload::class.java.getDeclaredConstructor().newInstance()
    }
}
