/*
 * Handles the dismissal of the inquiry view. It logs the received result under the API name, gives
 * the listener a newly built default ResultAPI instead of that result, and then finishes the
 * hosting activity.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.logger.LoggerImpl

class InquiryDismissListener(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
    private val activity: Activity,
) : AuthV4SocialView.DismissListener {
    override fun onDismiss(result: ResultAPI) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(ResultAPI())
        activity.finish()
    }
}
