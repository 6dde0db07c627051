/*
 * Hosts the agreement view in an activity for the given agreements, relays the user's choice to
 * AuthImpl listeners and finishes the activity in either case. A denial notifies the
 * after-agreement listener with 0 and false. Finishing passes the returned list to
 * onAgreementUiResult and reports USER_AGREE_PRIVACY_SUCCESS to the user-agree listener.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.ui.OnActivityLifecycle

class ProcessAgreementLifecycle (private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>) : OnActivityLifecycle() {

  lateinit var authV4AgreementView: AuthV4AgreementView

  override fun onBackPressed(): Boolean {
    return authV4AgreementView.onBackPressed()
  }

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    authV4AgreementView = AuthV4AgreementView(activity, agreementArrayList, object : AuthV4AgreementView.AuthV4AgreementDialogListener{
      override fun onAgreementDeny(resultAPI: ResultAPI) {
        // If no after-agreement listener is registered, a denial only finishes the activity.
        val afterListener = AuthImpl.getInternalAfterAgreementListener()
        afterListener?.onAgreementUIFinish(0, false)
        activity.finish()
      }

      override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>?, jsMessage: String) {
        // agreementList may be null and is passed on unchanged.
        AuthImpl.onAgreementUiResult(agreementList)
        val userListener = AuthImpl.getUserAgreeListener()
        userListener?.onUserAgreeResult(AuthImpl.USER_AGREE_PRIVACY_SUCCESS)
        activity.finish()
      }
    })
    authV4AgreementView.show()
  }

  override fun onDestroy(activity: Activity) {
    // When isCalledFinish is false, the view is dismissed here before the base teardown runs.
    if (!isCalledFinish) {
      authV4AgreementView.dismiss()
    }
    super.onDestroy(activity)
  }
}
