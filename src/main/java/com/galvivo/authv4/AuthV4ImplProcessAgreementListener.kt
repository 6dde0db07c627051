/*
 * Receives the agreement dialog's outcome and finishes the hosting activity in either case. A
 * denial resumes the waiting continuation with false before reporting the failure. Completion
 * first applies the flags from the page's JavaScript message to global state, then hands the
 * agreement list and continuation to onAgreementUiResult.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

class AuthV4ImplProcessAgreementListener(
    private val cont: CancellableContinuation<Boolean>,
    private val activity: Activity
) : AuthV4AgreementView.AuthV4AgreementDialogListener {
    override fun onAgreementDeny(resultAPI: ResultAPI) {
        if (cont.isActive) {
            cont.resumeWith(Result.success(false))
        }

        AuthV4Impl.onAgreementFail(resultAPI)

        activity.finish()
    }

    override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>?, jsMessage: String) {
        try {
            // A blank message skips parsing. Malformed JSON throws, is only logged as a warning,
            // and the agreement result is still forwarded below.
            if (jsMessage.isNotBlank()) {
                val json = JSONObject(jsMessage)
                LoggerImpl.apply {
                    iL(AuthV4.TAG, "[Setup. JS Interface] : \n${json.toString(4)}")
                    iR(AuthV4.TAG, "[Setup. JS Interface]")
                }
                // 13세 미만 여부
                if (json.optInt("age_gate_u13") == 1) {
                    // optInt returns 0 for a missing key, so only an explicit 1 sets the flag, and
                    // nothing here clears it.
                    ConfigurationImpl.ageGateU13 = true
                }

                // 사용자 동의한 정보
                Android.apply {
                    // Each missing key defaults to false, so an absent entry is stored as false
                    // rather than left out of hwIds.
                    hwIds["androidId"] = json.optBoolean("androidId", false)
                    hwIds["imei"] = json.optBoolean("imei", false)
                    hwIds["advertisingId"] = json.optBoolean("advertisingId", false)
                    hwIds["isLimitAdTracking"] = json.optBoolean("isLimitAdTracking", false)
                    hwIds["vendorId"] = json.optBoolean("vendorId", false)
                    hwIds["deviceToken"] = json.optBoolean("deviceToken", false)
                    hwIds["deviceModel"] = json.optBoolean("deviceModel", false)
                    hwIds["mdn"] = json.optBoolean("mdn", false)
                    hwIds["mcc"] = json.optBoolean("mcc", false)
                    hwIds["mnc"] = json.optBoolean("mnc", false)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[Setup. JS Interface Exception] : $e")
        }
        AuthV4Impl.onAgreementUiResult(agreementList, cont)

        activity.finish()
    }
}
