/*
 * Runs the provision integration request and hands back its result, the Integration response and
 * the maintenance info list without inspecting them.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.provision.Integration

import java.util.ArrayList

/**
 * Provision integration 요청을 위한 Integration Flow
 */
internal suspend fun AuthV4Impl.integrationFlow(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    return AuthV4Network.Provision.integration()
}
