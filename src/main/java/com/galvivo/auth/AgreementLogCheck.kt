/*
 * Serves as the callback that requestDidAndSendAgreement passes to AuthVerifier.verifier. It reads
 * the stored agreement-log property, then either resumes the waiting coroutine at once or sends an
 * agreement request and resumes it from the response callback.
 */
package com.galvivo.auth

import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.Agreement

import kotlinx.coroutines.CancellableContinuation

// Sends the agreement log unless it is already completed or on hold; resumes with 0 after sending, 1 when skipped.
internal class AgreementLogCheck(
  private val cont: CancellableContinuation<Int>
) : () -> Unit {
  override fun invoke() {
    val value = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
    if (value == AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED || value == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
      cont.resumeWith(Result.success(1))
    } else {
      // The callback resumes with 0 whether or not the response succeeded; only the stored
      // properties differ between the two outcomes.
      val callback = { agreement: Agreement ->
        if (agreement.response.isSuccess) {
          // Privacy state and log property are marked completed only on success, so a failed
          // request leaves them unchanged and the next check sends the request again.
          Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
          Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
          Property.INSTANCE.writeProperties()
        }
        cont.resumeWith(Result.success(0))
      }
      AuthNetwork.ActiveUser.agreement().request(callback)
    }
  }
}
