package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * [AuthV4ProviderAdapter].login() 콜백을 [AuthV4Impl.onCheckProviderFinish]로 전달하는 리스너
 *
 * 로그인 성공 시 [ResultAPI]와 Provider 정보를 묶어 전달하고,
 * 로그인 실패 시 [ResultAPI.Code.AuthV4ResponseFailCheckProvider]로 변환하여 전달합니다.
 *
 * ## 데이터 경로
 * [AuthV4ProviderAdapter] --[AuthV4ProviderAdapter.ProviderLoginListener] 콜백-->
 * [AuthV4Impl.onCheckProviderFinish] -> [AuthV4.AuthV4CheckProviderListener]
 */
internal class CheckProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4CheckProviderListener
): AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        // Any provider failure becomes AuthV4ResponseFailCheckProvider, keeping only the
        // provider's message; its own code is dropped. Provider info is sent on both paths.
        if (result.isFailure()) {
            AuthV4Impl.onCheckProviderFinish(
                ResultAPI(ResultAPI.Code.AuthV4ResponseFailCheckProvider, result.getMessage()),
                provider.myProviderInfo,
                fApiName,
                listener
            )
        } else {
            AuthV4Impl.onCheckProviderFinish(result, provider.myProviderInfo, fApiName, listener)
        }
    }
}
