/*
 * Turns the callback-style agreement request into a coroutine call. The continuation is handed to
 * GetAgreementCallback, which has to resume it.
 */
package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspends until the agreement request delivers its response.
suspend fun requestGetAgreement(): GetAgreement.GetAgreementResponse {
    LoggerImpl.i(AuthDataInterface.TAG, "[requestGetAgreement (initialize flow 3). 약관 정보 요청]")
    return suspendCancellableCoroutine { cont ->
        AuthNetwork.ActiveUser.getAgreement().request(GetAgreementCallback(cont))
    }
}
