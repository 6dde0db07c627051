/*
 * Suspends until the agreement step settles. It notifies the lifecycle and user-agree listeners,
 * then either fails initialization or defers to AgreementLogCheck through AuthVerifier.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun requestDidAndSendAgreement(isAgreementSuccess: Boolean): Int {
  LoggerImpl.i(AuthDataInterface.TAG, "requestDidAndSendAgreement")

  return suspendCancellableCoroutine { cont ->
    HiveLifecycle.onAgreement()
    // The user-agree listener receives 0 here regardless of isAgreementSuccess.
    AuthImpl.getUserAgreeListener()?.onUserAgreeResult(0)

    // With exit events enabled and isAgreementSuccess false, memory is reset,
    // AuthAgreementFail_DoExit is reported and -99 is returned; otherwise the value that
    // AgreementLogCheck resumes with is returned.
    if (ConfigurationImpl.exitEventEnabled && isAgreementSuccess.not()) {
      AuthImpl.memoryReset()
      AuthImpl.onInitializeFail(ResultAPI(-17, ResultAPI.Code.AuthAgreementFail_DoExit, ""))
      cont.resumeWith(Result.success(-99))
    } else {
      AuthVerifier.verifier(AgreementLogCheck(cont))
    }
  }
}
