/*
 * Creates a GetBlockedCountry reflectively on each invocation; the singleton holds no state
 * between calls.
 */
package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetBlockedCountry

internal object GetBlockedCountryRequest : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest = GetBlockedCountry::class.java.getDeclaredConstructor().newInstance()
}
