/*
 * On the maintenance callback, clears the in-progress sign flag and then finishes the connect with
 * the received result, the conflict player and the listener; the maintenance info is ignored.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalConnectMaintenanceListener(
    private val conflictPlayerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?,
    ) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
    }
}
