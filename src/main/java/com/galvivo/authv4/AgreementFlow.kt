/*
 * Fetches the provision agreement over the network, unless configuration marks the agreement as
 * decided by the base account. In that case it logs the skip and returns null instead of a result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.GetAgreement

import java.util.ArrayList

/**
 * /provision/get-agreement 통신을 위한 Agreement Flow
 */
internal suspend fun AuthV4Impl.agreementFlow(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>? {
    // Comparing with == true makes a null flag count as false, so only an explicit true skips the
    // request.
    return if (ConfigurationImpl.isAgreementDetermineBaseAccount == true) {
        LoggerImpl.v(AuthV4.TAG, "[Setup. Skip, provision/get-agreement 통신]")
        null
    } else {
        LoggerImpl.i(AuthV4.TAG, "[Setup. provision/get-agreement 통신]")
        AuthV4Network.Provision.getAgreement()
    }
}
