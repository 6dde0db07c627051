/*
 * Finishes a successful account login through AuthImpl.onLoginFinish with AuthImpl.currentAccount.
 * Both outcomes carry code 0 and logMsg and differ only in the result code.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Login

internal suspend fun loginSucceeded(
    login: Login,
    logMsg: String?,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener?
) {

    // errno 2300 marks the account as a refund user
    val result: ResultAPI = if (login.response.errno == 2300) {
        ResultAPI(0, ResultAPI.Code.RefundUser, logMsg)
    } else {
        ResultAPI(0, ResultAPI.Code.Success, logMsg)
    }

    AuthImpl.onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
}
