package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * 연결 해제 결과를 [AuthV4Impl.onDisconnectFinish]로 전달하는 리스너
 *
 * 전달받은 [ResultAPI]를 그대로 [AuthV4.AuthV4DisconnectListener]로 전달합니다.
 *
 * ## 데이터 경로
 * --[AuthV4.AuthV4MaintenanceListener.onAuthV4Maintenance]--> [DisconnectMaintenanceListener]
 * -> [AuthV4Impl.onDisconnectFinish] -> [AuthV4.AuthV4DisconnectListener]
 */
internal class DisconnectMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4.AuthV4MaintenanceListener {
    /**
     * maintenanceInfo is dropped. Only result reaches the disconnect listener, after the
     * in-progress flag is cleared.
     */
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(result, fApiName, listener)
    }
}
