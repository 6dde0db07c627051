/*
 * Exchanges the authorization code from a finished guest login for access and refresh tokens with
 * AcaGetAuthToken, then hands the outcome on. The request sends the app id, the primary client id,
 * the code and the caller's code verifier. A failed exchange replaces the server result with an
 * invalid-session error and copies the server's error code and message into the guest login
 * response. A successful exchange stores the tokens in SocialAccount, saves the guest token and
 * current uid through Property, and makes the guest token the current session. Last, on the main
 * thread, a standalone RefundUser result opens the repayment dialog, and every other result goes
 * to finishGuestLogin.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun guestLoginRequest(
        guestLogin: GuestLogin,
        hiveServerError: ResultAPI,
        codeVerifier: String,
        guestLoginParam: SocialHive.GuestLoginParam,
        listener: SocialHive.AsyncRequestListener
) {
    // ResultAPI is immutable, so the error below replaces the server's result.
    var hiveServerError = hiveServerError

    // The code from the guest login step is sent as the grant, together with codeVerifier.
    val code = guestLogin.response.authorizationCode
    val getAuthToken = Protocol<AcaGetAuthToken>().apply {
        autoRefreshOauthToken = false
        setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
        setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        setParam(HiveKeys.KEY_grant_type, "authorization_code")
        setParam(HiveKeys.KEY_code, code)
        setParam(HiveKeys.KEY_code_verifier, codeVerifier)
    }.request() as AcaGetAuthToken
    val peppermintAuthenticateImplResponse = getAuthToken.response
    // Both stay empty when the exchange fails, so finishGuestLogin then gets blank uid and session
    // values.
    var guestUid = ""
    var guestSessionToken = ""
    // A response marked successful but with a blank access token is also treated as a failure.
    if (!peppermintAuthenticateImplResponse.isSuccess || peppermintAuthenticateImplResponse.accessToken.isBlank()) {
        // The server's error message is kept. Because the code becomes SocialHIVEInvalidSession, a
        // failed exchange can never take the RefundUser branch below.
        hiveServerError = ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession, hiveServerError.errorMessage)
        // runCatching swallows any exception thrown while building the error JSON, so the flow
        // still reaches its callback.
        guestLogin.runCatching {
            response.jsonResponseData = JSONObject().apply {
                put("error_code", peppermintAuthenticateImplResponse.resCode)
                put("error_msg", peppermintAuthenticateImplResponse.resMsg)
            }
        }
    } else {
        // These tokens reach the account object through oauthToken = SocialAccount in the
        // RefundUser branch.
        SocialAccount.apply {
            accessToken = peppermintAuthenticateImplResponse.accessToken
            refreshToken = peppermintAuthenticateImplResponse.refreshToken
        }

        // guest auth token 저장
        val peppermintGuest =
                guestLogin.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
        // optString returns an empty string when the key is absent, so an empty value can be
        // stored and written here.
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, peppermintGuest)
        Property.INSTANCE.writeProperties()

        // With no current uid, no guest uid is saved, the session is left unchanged, and guestUid
        // ends up blank.
        if (AuthImpl.peppermintCurrentUid.isNotBlank()) {
            Property.INSTANCE.setValue(
                    SocialKeys.PEPPERMINT_GUEST_UID,
                    AuthImpl.peppermintCurrentUid
            )
            Property.INSTANCE.writeProperties()

            // This check is needed because optString above cannot tell a missing key from an empty
            // one; without the key, the previous session is kept.
            if (guestLogin.response.jsonResponseData.has(SocialKeys.PEPPERMINT_GUEST)) {
                AuthImpl.peppermintCurrentSession =
                        guestLogin.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
                // Strips the guest token and authorization code from the response, so they are not
                // handed on with guestLogin to finishGuestLogin.
                guestLogin.response.jsonResponseData.run {
                    remove(SocialKeys.PEPPERMINT_GUEST)
                    remove(SocialKeys.AUTHORIZATION_CODE)
                }
            }
        }

        // These are read after the session update, so the callback gets the new guest session.
        guestUid = AuthImpl.peppermintCurrentUid
        guestSessionToken = AuthImpl.peppermintCurrentSession
    }

    // Only a standalone RefundUser result rebuilds the account. All other outcomes, including
    // failure, go to finishGuestLogin.
    if (HiveLifecycle.isStandAlone && hiveServerError.code == ResultAPI.Code.RefundUser) {
        HiveLifecycle.getAccount().run {
            // peppermint guest 에서 성공하면 vid 를 제거한다.
            vid = null
            uid = guestUid
            did = HiveLifecycle.getDid()
            vidSession = null
            // The SocialAccount object itself is assigned, carrying the tokens set above.
            oauthToken = SocialAccount
            uidSession = guestSessionToken
            // 계정 정보를 업데이트하고
            withContext(Dispatchers.Main) {
                // This switches to the main thread because the repayment step is UI work and calls
                // listener.
                showGuestLoginRepayment(this@run, guestLoginParam, listener)
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            finishGuestLogin(
                    guestUid,
                    guestSessionToken,
                    listener,
                    hiveServerError,
                    guestLogin
            )
        }
    }
}
