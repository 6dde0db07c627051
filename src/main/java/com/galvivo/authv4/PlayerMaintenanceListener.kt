package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * Player 계정의 점검 체크시 사용되는 Listener
 *
 * @property apiName String
 * @property listener AuthV4SignInListener
 * @constructor
 */
internal class PlayerMaintenanceListener(private val apiName: String, private val listener: AuthV4.AuthV4SignInListener) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // Passes null PlayerInfo, unlike the guest and provider maintenance listeners, which pass
        // their stored player.
        AuthV4Impl.onSignInFinish(result, null, apiName, listener)
    }
}
