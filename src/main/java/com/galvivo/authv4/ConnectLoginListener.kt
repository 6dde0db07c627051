/*
 * Continues a connect request once a provider login returns. Success leads to
 * AuthV4Impl.internalConnect with the player info, provider, API name and listener given at
 * construction. Failure clears the sign-in progress flag and reports through onConnectFinish with
 * no player info. When Google legacy support is on and the provider is Google, a Google Play Games
 * login runs first, and the connect happens inside its callback.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl

/**
 * [AuthV4ProviderAdapter].login() 콜백 후 [AuthV4Impl.internalConnect]를 호출하는 리스너
 *
 * Provider 로그인 성공 시 [AuthV4Impl.internalConnect]로 연동을 진행하고,
 * 실패 시 [AuthV4Impl.onConnectFinish]로 실패 결과를 전달합니다.
 *
 * ## 데이터 경로
 * [AuthV4ProviderAdapter] --[AuthV4ProviderAdapter.ProviderLoginListener] 콜백-->
 * [AuthV4Impl.internalConnect] -> [AuthV4.AuthV4ConnectListener]
 */
internal class ConnectLoginListener(
    private val providerType: AuthV4.ProviderType,
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener
): AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(result: ResultAPI) {
        if (result.isSuccess()) {
            // GoogleLegacySupport 처리
            if (Configuration.googleLegacySupport && providerType == AuthV4.ProviderType.GOOGLE) {
                val legacyProvider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE_PLAY_GAMES)
                // If no Google Play Games adapter is returned, control falls through to the plain
                // connect below.
                if (legacyProvider != null) {
                    // The legacy login's result is only logged, so internalConnect runs whether
                    // that login succeeded or failed.
                    legacyProvider.login(
                    object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(loginResult: ResultAPI) {
                            LoggerImpl.d("[AuthV4] connect - Google Legacy Support : $loginResult")
                            AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
                        }
                    })
                    // Returning here keeps the plain internalConnect below from also running, so
                    // the connect happens once, inside the legacy callback.
                    return
                }
            }

            AuthV4Impl.internalConnect(localPlayerInfo, provider, fApiName, listener)
        } else {
            AuthV4Impl.isInProgressSign = false
            val apiResult = ResultAPI(result.getErrorCode(), result.getCode(), result.getMessage())
            AuthV4Impl.onConnectFinish(apiResult, null, fApiName, listener)
        }
    }
}
