package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * [AuthV4ProviderAdapter].logout() 콜백을 [AuthV4Impl.onDisconnectFinish]로 전달하는 리스너
 *
 * 로그아웃 완료 후 미리 계산된 [resultApi]를 전달합니다 (Provider logout 결과와 무관하게
 * 사전에 계산된 결과를 사용).
 *
 * ## 데이터 경로
 * [AuthV4ProviderAdapter] --[AuthV4ProviderAdapter.ProviderLogoutListener] 콜백-->
 * [AuthV4Impl.onDisconnectFinish] -> [AuthV4.AuthV4DisconnectListener]
 */
internal class DisconnectLogoutListener(
    private val resultApi: ResultAPI,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4DisconnectListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        // The provider's logout result is ignored. The flag is cleared before onDisconnectFinish,
        // so it is already false when the listener runs.
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onDisconnectFinish(resultApi, fApiName, listener)
    }
}
