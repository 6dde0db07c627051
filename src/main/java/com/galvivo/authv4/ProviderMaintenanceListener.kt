package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * Provider 계정의 점검 체크시 사용되는 Listener
 *
 * @property playerInfo PlayerInfo
 * @property apiName String
 * @property listener AuthV4SignInListener
 * @constructor
 */
internal class ProviderMaintenanceListener(
    private val playerInfo: AuthV4.PlayerInfo?,
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // Resets AuthV4Account memory first, so the reset has happened before the sign-in listener
        // is called.
        AuthV4Account.memoryReset()
        AuthV4Impl.onSignInFinish(result, playerInfo, apiName, listener)
    }
}
