package com.galvivo.authv4

/**
 * Setup 중 Provision Download 요청.
 */
internal suspend fun AuthV4Impl.setupProvisionDownload() {
    // Thin setup step; all provision download work is in requestProvisionDownload.
    requestProvisionDownload()
}
