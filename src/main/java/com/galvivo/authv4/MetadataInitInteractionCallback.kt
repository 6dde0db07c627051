package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.provision.MetadataInitInteraction

/**
 * Loads [MetadataInitInteraction] through [AuthV4Network.Provision.getMetadataInitInteraction]
 * and passes the result to [callback].
 */
internal suspend fun metadataInitInteractionCallback(
    forceReload: Boolean,
    callback: (ResultAPI, MetadataInitInteraction) -> Unit
) {
    // Suspends until loaded; the callback then runs in this coroutine, failures included.
    val (result, protocol) = AuthV4Network.Provision.getMetadataInitInteraction(forceReload)
    callback(result, protocol)
}
