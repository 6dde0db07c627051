/*
 * Reports the outcome of the blacklist notice dialog to the login listener. A plain dismissal
 * stores an account built from the login response and finishes with an AuthUserInBlacklist result.
 * A dismissal caused by a dialog button maps that button to its own result. Both paths clear
 * isLoginInProgress and finish the host activity before the listener is notified.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Login

/**
 * 차단 안내 다이얼로그가 닫히면 그 결과를 로그인 콜백으로 전달한다.
 */
class BlacklistDismissListener(
    private val login: Login,
    private val uid: String,
    private val did: String?,
    private val activity: Activity,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : MaintenanceDialog.OnDismissListener {

    /**
     * The account is built from the response's vid and session key, and AuthImpl.currentAccount is
     * read again below, so the listener receives this new account with the -8 result.
     */
    override fun onDismiss(dialog: DialogInterface) {
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.currentAccount = AuthDataInterface.Account(
            login.response.accountVid,
            uid,
            did,
            login.response.accountSessionkey
        )
        AuthImpl.isLoginInProgress = false

        activity.finish()
        AuthImpl.onLoginFinish(
            ResultAPI(
                -8,
                ResultAPI.Code.AuthUserInBlacklist,
                logMsg
            ),
            AuthDataInterface.LoginType.ACCOUNT,
            AuthImpl.currentAccount,
            null,
            fApiName,
            listener
        )
    }

    /**
     * This path leaves loginType and currentAccount untouched and reports through onLoginFail
     * rather than onLoginFinish.
     */
    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        AuthImpl.isLoginInProgress = false

        activity.finish()
        // Only DONE gives code 0. TIMEOVER, OPEN_URL, EXIT and any other action give -17 with a
        // matching _DoExit code; for example, EXIT gives -17 with
        // AuthUserInBlacklistActionExit_DoExit.
        val result: ResultAPI = when (buttonAction) {
            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                -17,
                ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit,
                logMsg
            )
            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                -17,
                ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit,
                logMsg
            )
            MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(
                -17,
                ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit,
                logMsg
            )
            MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                0,
                ResultAPI.Code.AuthUserInBlacklistActionDone,
                logMsg
            )
            else -> ResultAPI(
                -17,
                ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit,
                logMsg
            )
        }
        // Even the DONE result, with code 0, is delivered through onLoginFail.
        AuthImpl.onLoginFail(result, AuthDataInterface.LoginType.ACCOUNT, fApiName, listener)
    }
}
