/*
 * Every call yields a distinct GetMaintenance built by reflectively invoking its declared
 * no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetMaintenance

internal object GetMaintenanceRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetMaintenance::class.java.getDeclaredConstructor().newInstance()
}
