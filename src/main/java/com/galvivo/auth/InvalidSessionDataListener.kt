/*
 * Handles the user's response to the invalid-session dialog. It logs which session was rejected,
 * clears the current account and finishes the activity. It delivers the -9
 * AuthInvalidAccountSession result only after the Google provider disconnect completes.
 */
package com.galvivo.auth

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login

import org.json.JSONObject

/**
 * 세션이 유효하지 않을 때 로그인 상태를 초기화하고 실패 결과를 전달한다.
 */
class InvalidSessionDataListener(
    private val login: Login,
    private val activity: Activity,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : SocialHive.ShowHiveDialogDataListener {

    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        // errno 10 selects "login center" and any other errno selects "hive"; for example, errno
        // 10 logs "... invalid login center session : <vid>".
        val env = if (login.response.errno == 10) "login center" else "hive"
        val errorMsg = "[Login] [internalAccountLogin] invalid $env session : ${login.response.accountVid}"
        LoggerImpl.wL(AuthDataInterface.TAG, errorMsg)
        LoggerImpl.wR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] invalid $env")

        AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
        AuthImpl.currentAccount = null
        AuthImpl.isLoginInProgress = false

        val resFailure = ResultAPI(
            -9,
            ResultAPI.Code.AuthInvalidAccountSession,
            errorMsg
        )
        activity.finish()
        // onLoginFinish runs inside the disconnect callback, so the listener is notified only once
        // that callback is invoked.
        AuthImpl.disconnectGoogleProviderAfterLogout {
            AuthImpl.onLoginFinish(
                resFailure,
                AuthDataInterface.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        }
    }
}
