package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Guest 계정의 점검 체크시 사용되는 Listener
 *
 * @property apiName String
 * @property resultApi ResultAPI
 * @property playerInfo PlayerInfo
 * @property listener AuthV4SignInListener
 * @constructor
 */
internal class GuestMaintenanceListener(
    private val apiName: String,
    private val resultApi: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val listener: AuthV4.AuthV4SignInListener
) : AuthV4.AuthV4MaintenanceListener {
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // The log shows the stored resultApi, while onSignInFinish receives the maintenance
        // check's own result.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
        AuthV4Impl.onSignInFinish(result, playerInfo, apiName, listener)
    }
}
