/*
 * On the maintenance callback, finishes sign-in with the received result and no player info,
 * without resetting account memory or reading the maintenance info.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class InternalSelectConflictBindMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener?,
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(
        result: ResultAPI,
        maintenanceInfo: java.util.ArrayList<AuthV4.AuthV4MaintenanceInfo>?,
    ) {
        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
    }
}
