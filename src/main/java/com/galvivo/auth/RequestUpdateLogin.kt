/*
 * Finishes a login-center update by exchanging its authorization code and verifier for tokens,
 * then reports either a stored account session or a server failure. On success, the tokens go into
 * AuthAccount, the guest keys in Property are blanked, the account keys are written, AuthImpl
 * state is set, and the listener is called on the main thread. The exchange request runs in the
 * caller's context; only the onLoginFinish calls switch to Main.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestUpdateLogin(
    update: Update,
    verifier: String,
    uid: String,
    did: String?,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener
) {
    val authorizeCode = update.response.authorizationCode
    val exchangeToken = AuthNetwork.LoginCenter.exchangeCodeToToken(
        vid = update.response.accountVid,
        code = authorizeCode,
        verifier = verifier
    ).request()

    // Any non-success exchange skips the storage steps and falls through to the failure report
    // below, with -8 and the server's error text followed by its errno in parentheses.
    if (exchangeToken.response.isSuccess) {
        val account = AuthAccount
        account.accessToken = exchangeToken.response.accessToken
        account.refreshToken = exchangeToken.response.refreshToken

        val property = Property.INSTANCE
        // The guest keys are set to empty strings so that the stored identity points only at the
        // account; writeProperties is called once, after every setValue.
        property.setValue(AuthKeys.GUEST_VID, "")
        property.setValue(AuthKeys.GUEST_VID_TYPE, "")
        property.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        property.setValue(AuthKeys.ACCOUNT_VID, update.response.accountVid)
        property.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
        property.setValue(AuthKeys.ACCOUNT_SESSION_KEY, update.response.accountSessionkey)
        property.setValue(AuthKeys.IS_AUTHORIZED, "true")
        property.writeProperties()

        LoggerImpl.i(AuthDataInterface.TAG, "[selectLogin] success.")

        // loginType is stored as AUTO, while the callback below reports LoginType.ACCOUNT.
        AuthImpl.run {
            loginType = AuthDataInterface.LoginType.AUTO
            currentAccount = AuthDataInterface.Account(update.response.accountVid, uid, did, update.response.accountSessionkey)
            isLoginInProgress = false
        }

        withContext(Dispatchers.Main) {
            // The message is the same for both outcomes; only the code changes from Success to
            // RefundUser.
            var apiResult = ResultAPI(0, ResultAPI.Code.Success, "[selectLogin] success.")
            // errno 2300 marks a refund user
            if (2300 == update.response.errno)
                apiResult = ResultAPI(0, ResultAPI.Code.RefundUser, "[selectLogin] success.")
            AuthImpl.onLoginFinish(
                apiResult,
                AuthDataInterface.LoginType.ACCOUNT,
                AuthImpl.currentAccount,
                null,
                fApiName,
                listener
            )
        }
        // Returning here stops the failure report below from firing as well.
        return
    }

    withContext(Dispatchers.Main) {
        AuthImpl.onLoginFinish(
            ResultAPI(
                -8,
                ResultAPI.Code.AuthServerResponseNotSuccessful,
                "${exchangeToken.response.error}(${exchangeToken.response.errno})"
            ),
            AuthDataInterface.LoginType.ACCOUNT,
            null,
            null,
            fApiName,
            listener
        )
    }
}
