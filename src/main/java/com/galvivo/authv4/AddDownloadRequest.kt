/*
 * Singleton factory returning a fresh AddDownload per call, built reflectively through its
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddDownload

// MARK: Provision API

internal object AddDownloadRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = AddDownload::class.java.getDeclaredConstructor().newInstance()
}
