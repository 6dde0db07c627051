/*
 * Runs the agreement-determine-base-player request only when the configuration flag allows it,
 * logging either the skip or the request and returning the network result pair as is.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

/**
 * 동의 기준값 분석을 해야하는 시나리오인 경우, 호출한다.
 * @return ResultAPI와 Player와 Agreement가 포함된 여러 정보
 */
suspend fun AuthV4ImplAgreementDetermineBasePlayerFlow(playerInfo: AuthV4.PlayerInfo): Pair<ResultAPI, AgreementDetermineBasePlayer?>? {
    if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
        LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Skip, /provision/agreement-determine-base-player 통신]")
        // Null, rather than a failed ResultAPI, means the step did not run, so callers must tell
        // the two apart.
        return null
    }
    LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. /provision/agreement-determine-base-player 통신]")
    return AuthV4Network.Provision.agreementDetermineBasePlayer(playerInfo)
}
