/*
 * On the maintenance callback, resets in-memory account state first, then finishes sign-in with
 * the stored player info and the received result; the maintenance info is unused.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalCustomSignInMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?,
    ) {
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}
