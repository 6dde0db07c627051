/*
 * Creates a fresh UploadFile request per call by reflectively calling its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.UploadFile

internal object UploadFileRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = UploadFile::class.java.getDeclaredConstructor().newInstance()
}
