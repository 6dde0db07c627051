/*
 * Signs in through an optional Apple sign-in module and keeps the result in the adapter's shared
 * fields: providerUserId, userToken, userCode and isLogIn. Login asks the module for an
 * authorization code on the most recent activity. It then swaps that code through AuthV4Network
 * for a user id and token, and stores both only when each is non-blank. Logout clears those
 * fields, while profile and friends requests always answer with a not-supported result. Every
 * listener is answered via toMainThread or the adapter's main-thread handler.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn

internal object AuthV4ProviderAppleSignIn : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {
    /**
     * Resolved once, on first access, by looking the module up under the interface's class name.
     * The safe cast gives null when nothing is registered or the registered object has another
     * type, and login checks for that null.
     */
    private val signInApple: ProviderAppleSignIn? by lazy {
        HiveModuleManager.getHiveModule(ProviderAppleSignIn::class.java.name) as? ProviderAppleSignIn
    }

    /**
     * A missing module makes orEmpty() yield an empty string, so this returns false; it is true
     * only when the module exists and its service id is non-blank.
     */
    override fun isProvisionalKey() = signInApple?.appleSignInServiceId.orEmpty().isNotBlank()

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] SignInApple Login")
        if (signInApple == null) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - SignInApple does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "SignInApple does not exist."))
            return
        }

        // Runs after the module check, so the missing-key error is reported only when the module
        // is present.
        if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4ProviderSignInApple] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        // Both conditions are needed to reuse the session; a cached token with isLogIn false, or
        // the reverse, falls through to a fresh sign-in.
        if (!userToken.isNullOrBlank() && isLogIn) {
            LoggerImpl.d("[AuthV4ProviderSignInApple] login userToken exist.")
            ResultAPI().toMainThread(listener)
        } else {
            if (signInApple != null) {
                val loginApp = signInApple
                loginApp!!.login(HiveActivity.recentActivity) { authCode, errorMessage ->

                    if (authCode == null || authCode.isBlank()) {
                        LoggerImpl.d("[Provider SignInApple] Login, fail to receive auth code")
                        ResultAPI(-6, ResultAPI.Code.AuthV4AppleCancel, errorMessage).toMainThread(listener)
                        return@login
                    }

                    // The exchange uses the module's redirect URI, and whichever result
                    // getTokenWithAuthCode builds is forwarded to the listener on the main thread.
                    getTokenWithAuthCode(idpType, authCode, loginApp.appleSignInUrlDefinedRedirectUri) {
                        LoggerImpl.d("[Provider SignInApple] Login, receive auth code")
                        it.toMainThread(listener)
                    }
                }
            } else {
                listener.onProviderLoginListener(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "SignInApple does not exist."
                    )
                )
            }
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")
        // Only cached state is reset here; the sign-in module itself is not called.
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        AuthV4ProviderAdapter.mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            ResultAPI().toMainThread(listener)
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * The listener may be null because the no-argument overload passes null, so the safe call
     * simply drops the result in that case.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")
        AuthV4ProviderAdapter.mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider SignInApple] GetProfile - not supported provider."
                )
            )
        }
    }

    /**
     * bRemoveProviderAlso has no effect for this provider.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")
        AuthV4ProviderAdapter.mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider SignInApple] GetFriends - not supported provider."), null)
        }
    }

    /**
     * Calls block exactly once. A failed request and a success with a blank userId or token both
     * produce the same code, AuthV4InvalidResponseData, and differ only in the message. Shared
     * state is written only when the request succeeds and both values are non-blank.
     */
    private fun getTokenWithAuthCode(type: AuthV4.ProviderType, authCode: String, redirectUri: String, block: (resultAPI: ResultAPI) -> Unit) {
        LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode")
        AuthV4Network.getAuthIdpToken(type, authCode, redirectUri) { resultAPI, userId, token ->
            val returnResultAPI = if (resultAPI.isSuccess) {
                if (userId.isNotBlank() && token.isNotBlank()) {
                    LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, get userId and token")
                    with(AuthV4ProviderAppleSignIn) {
                        myProviderInfo.providerUserId = userId
                        userToken = token
                        // userCode keeps the authorization code that produced this token.
                        userCode = authCode
                        isLogIn = true
                    }
                    ResultAPI(0, ResultAPI.Code.Success, "")
                } else {
                    LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to get userId and token")
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4InvalidResponseData,
                        "getAuthIdpToken invalid response data(empty - token, userId"
                    )
                }
            } else {
                LoggerImpl.d("[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to do getAuthIdpToken")
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "getAuthIdpToken invalid response data"
                )
            }

            block(returnResultAPI)
        }
    }
}
