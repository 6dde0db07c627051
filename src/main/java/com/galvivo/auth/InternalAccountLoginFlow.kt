/*
 * Completes an internal account login by exchanging the response's authorization code and the
 * caller's verifier for tokens. On success it stores the tokens and replaces the saved guest
 * entries with the account's vid, vid type and session key. It then updates AuthImpl's login state
 * and calls loginSucceeded. If the exchange fails, it calls loginExchangeFailed. Both outcome
 * handlers run on Dispatchers.Main.
 */
package com.galvivo.auth

import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 내부 계정 로그인 후 코드를 accessToken 으로 교환한다.
 */
suspend fun internalAccountLoginFlow(
    login: Login,
    verifier: String,
    uid: String,
    did: String?,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener
) {
    val code = login.response.authorizationCode
    val exchangeTokenResponse =
        AuthNetwork.LoginCenter.exchangeCodeToToken(login.response.accountVid, code, verifier)
            .request()
    val exchangeResponse = exchangeTokenResponse.response

    // 성공한 경우만 로그인 완료로 처리한다.
    if (exchangeResponse.isSuccess) {
        AuthAccount.accessToken = exchangeResponse.accessToken
        AuthAccount.refreshToken = exchangeResponse.refreshToken

        // The guest entries are blanked before the account entries are set. writeProperties runs
        // once, after all seven values, so they are written together.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")

        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, login.response.accountVid)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, login.response.accountSessionkey)
        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
        Property.INSTANCE.writeProperties()

        val message = "[Login] [internalAccountLogin] success."
        LoggerImpl.i(AuthDataInterface.TAG, message)

        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.currentAccount = AuthDataInterface.Account(
            login.response.accountVid,
            uid,
            did,
            login.response.accountSessionkey
        )
        // AuthImpl state is updated on the calling dispatcher before the switch to Main, so it is
        // already set when loginSucceeded runs.
        AuthImpl.isLoginInProgress = false

        withContext(Dispatchers.Main) {
            loginSucceeded(login, message, fApiName, listener)
        }
        // Without this return, the failure branch below would also run after a success.
        return
    }

    withContext(Dispatchers.Main) {
        loginExchangeFailed(exchangeResponse, fApiName, listener)
    }
}
