/*
 * Logs the setup step, then requests the provision metadata init interaction. It returns the API
 * result, the response and the maintenance info list exactly as the network layer gives them.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.MetadataInitInteraction

import java.util.ArrayList

/**
 * /provision/metadata-init-interaction 통신을 위한 Metadata Flow
 */
internal suspend fun AuthV4Impl.metadataFlow(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    LoggerImpl.i(AuthV4.TAG, "[Setup. /provision/metadata-init-interaction 통신]")
    return AuthV4Network.Provision.getMetadataInitInteraction()
}
