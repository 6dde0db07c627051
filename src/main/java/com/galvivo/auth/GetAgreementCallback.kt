/*
 * Receives the GetAgreement response, sends an SDK-begin funnel event, persists a non-blank review
 * URL and hands the response to the waiting coroutine.
 */
package com.galvivo.auth

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.GetAgreement

import kotlinx.coroutines.CancellableContinuation

internal class GetAgreementCallback(
  private val cont: CancellableContinuation<GetAgreement.GetAgreementResponse>
) : (GetAgreement) -> Unit {
  override fun invoke(agreement: GetAgreement) {
    AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
    // A blank URL leaves any previously stored review URL in place instead of overwriting it.
    if (agreement.response.agreement_review_url.isNotBlank()) {
      Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, agreement.response.agreement_review_url)
      Property.INSTANCE.writeProperties()
    }
    cont.resumeWith(Result.success(agreement.response))
  }
}
