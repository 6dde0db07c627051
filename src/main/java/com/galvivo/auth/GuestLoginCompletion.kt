/*
 * Exchanges a guest login's authorization code for tokens and reports the outcome to the listener.
 * Token, Property and AuthImpl updates all run on the caller's dispatcher. Only onLoginFinish is
 * switched to Main, so the stored state is complete before the listener sees it. Both branches
 * report as LoginType.GUEST.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.Account
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.GuestLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the guest-login completion: reads the [GuestLogin] server response, exchanges the
 * authorization code for an OauthToken, persists tokens, and delivers the result listener.
 * All UI work is dispatched to the main thread via [withContext].
 */
internal suspend fun completeGuestLogin(
    login: GuestLogin,
    verifier: String,
    did: String?,
    fApiName: String,
    listener: AuthLoginListener
) {
    val authorizationCode = login.response.authorizationCode
    // The authorization code is exchanged using the verifier whose challenge was sent in the login
    // request.
    val oauthToken = AuthNetwork.LoginCenter.exchangeCodeToToken(
        login.response.guestVid,
        authorizationCode,
        verifier
    ).request()
    // Only a successful token response writes anything. On failure no stored value or AuthImpl
    // field changes, and that includes isLoginInProgress.
    if (oauthToken.response.isSuccess) {
        // 2-4-1. 로그인 성공
        // 2-4-2. 유저 정보 파일로 저장
        AuthAccount.accessToken = oauthToken.response.accessToken
        AuthAccount.refreshToken = oauthToken.response.refreshToken
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, login.response.guestVid)
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "v1")
        Property.INSTANCE.setValue(
            AuthKeys.GUEST_SESSION_KEY,
            login.response.guestSessionkey
        )
        // Account vid, type and session key are emptied so the stored state describes only the
        // guest. All six values are saved together by writeProperties.
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.writeProperties()

        LoggerImpl.i(AuthDataInterface.TAG, "[Login] [internalGuestLogin] success")

        // loginType is stored as AUTO, while the result below is reported as LoginType.GUEST.
        AuthImpl.loginType = LoginType.AUTO
        AuthImpl.currentAccount = Account(
            login.response.guestVid,
            null,
            did,
            login.response.guestSessionkey
        )
        AuthImpl.isLoginInProgress = false

        withContext(Dispatchers.Main) {
            // 2-4-4. 로그인 성공 전달
            val message = "[Login] [internalGuestLogin] success"
            // errno 2300 turns the success into RefundUser, still with code 0.
            val resultAPI = if (login.response.errno == 2300) {
                ResultAPI(0, ResultAPI.Code.RefundUser, message)
            } else {
                ResultAPI(0, ResultAPI.Code.Success, message)
            }

            AuthImpl.onLoginFinish(
                resultAPI,
                LoginType.GUEST,
                AuthImpl.currentAccount,
                null,
                fApiName,
                listener
            )
        }
    } else {
        withContext(Dispatchers.Main) {
            // The message joins the server error text and errno; for example, error "invalid" with
            // errno 5 gives "invalid(5)".
            val resultAPI = ResultAPI(
                -8,
                ResultAPI.Code.AuthServerResponseNotSuccessful,
                oauthToken.response.error + "(${oauthToken.response.errno})"
            )
            AuthImpl.onLoginFinish(
                resultAPI,
                LoginType.GUEST,
                null,
                null,
                fApiName,
                listener
            )
        }
    }
}
