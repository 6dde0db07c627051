/*
 * On the maintenance callback, clears the in-progress sign flag before finishing the connect with
 * the received result, the conflict player and the listener; the maintenance info list is not
 * used.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalCustomConnectMaintenanceListener(
    private val conflictPlayerInfo: AuthV4.PlayerInfo?,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: java.util.ArrayList<AuthV4.AuthV4MaintenanceInfo>?,
    ) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onConnectFinish(result, conflictPlayerInfo, fApiName, listener)
    }
}
