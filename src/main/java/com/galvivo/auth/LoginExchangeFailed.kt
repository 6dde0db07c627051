/*
 * Reports a failed OAuth token exchange as an account login failure with code -8, passing the
 * server error and its errno, such as "invalid(12)", to AuthImpl.onLoginFinish.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.OauthToken

internal suspend fun loginExchangeFailed(
    exchangeResponse: OauthToken.OauthTokenResponse,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener?
) {
    val result = ResultAPI(
        -8,
        ResultAPI.Code.AuthServerResponseNotSuccessful,
        exchangeResponse.error + "(${exchangeResponse.errno})"
    )
    AuthImpl.onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
}
