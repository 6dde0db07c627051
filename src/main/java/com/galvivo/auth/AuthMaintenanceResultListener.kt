/*
 * Bridges the maintenance check back into initialization: a successful maintenance result
 * completes initialization with the stored init result, and any failure ends it with that same
 * result.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthInitResult
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceInfo
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceListener

class AuthMaintenanceResultListener(
    private val authInitResult: AuthInitResult
) : AuthMaintenanceListener {

    override fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?) {
        if (result.isSuccess) {
            AuthImpl.onInitializeSuccess(authInitResult, true)
        } else {
            AuthImpl.onInitializeFail(result)
        }
    }
}
