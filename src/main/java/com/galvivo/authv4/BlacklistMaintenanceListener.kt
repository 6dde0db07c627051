package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * 블랙리스트 확인 결과를 전달받는 점검 리스너
 *
 * 전달받은 [result]와 생성 시 받은 [infoList]를
 * 메인 스레드에서 [AuthV4.AuthV4MaintenanceListener.onAuthV4Maintenance]로 전달합니다.
 */
class BlacklistMaintenanceListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val infoList:ArrayList<AuthV4.AuthV4MaintenanceInfo>
) : AuthV4.AuthV4MaintenanceListener {
    /**
     * The maintenanceInfo argument is ignored. The infoList given at construction is what reaches
     * the listener.
     */
    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        // 메인 스레드에서 콜백 로그를 남기고 결과를 전달합니다.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Maintenance(result, infoList)
        }
    }
}
