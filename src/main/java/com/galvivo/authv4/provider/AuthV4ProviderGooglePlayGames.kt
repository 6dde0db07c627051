/*
 * Connects an optional Play Games module to the provider contract. login() and getPlayerId() first
 * ask the module whether a player is already authenticated. If not, login() falls back to
 * interactive sign-in, while getPlayerId() reports the failure. Either way the resulting code
 * goes, with the module's redirect URI, to AuthV4Network.getAuthIdpToken to obtain a user id and
 * token. signInSuccessful() stores the id, token and isLogIn = true in the adapter's shared state,
 * which logout() later clears. When the module is absent, login() and getPlayerId() report
 * CommonLibraryMissing, and friend lists are always answered with a not-supported error.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

object AuthV4ProviderGooglePlayGames : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE_PLAY_GAMES) {

    /**
     * Resolved once, on first access, from the module registry; the safe cast yields null when no
     * module is registered under that name or it has another type, and by lazy semantics that
     * result is kept for the object's lifetime.
     */
    private val googlePlayGames: ProviderGooglePlayGames? by lazy {
        HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
    }

    override fun getFriends(listener: AuthV4ProviderAdapter.ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4GooglePlayGames] getFriends() - Google is not supported provider.")
        // The error result is posted to the main thread handler, so the listener runs after
        // getFriends() has returned rather than inside it.
        mainThreadHandler.post {
            val resultAPI = ResultAPI(
                -2,
                ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                "[AuthV4GooglePlayGames] getFriends() - Google is not supported provider."
            )
            listener.onProviderFriendsListener(resultAPI, null)
        }
    }

    /**
     * Exchanges a code for a provider user id and token. Both callers pass either an authenticated
     * access token or a sign-in auth code as authCode, and results always reach the caller through
     * callback.
     */
    private fun signInSuccessful(authCode: String, callback: (ResultAPI, userId: String?, userToken: String?) -> Unit) {
        LoggerImpl.dL("[AuthV4ProviderGooglePlayGames] signInSuccessful()")
        LoggerImpl.dR("[AuthV4ProviderGooglePlayGames] signInSuccessful()")
        val redirectUri = googlePlayGames?.playGamesRedirectUri
        // Requires both a non-blank code and a non-blank redirect URI; a missing module makes
        // redirectUri null, which also lands in the "Auth Code is empty." branch.
        if (authCode.isNotBlank() && redirectUri?.isNotBlank() == true) {
            AuthV4Network.getAuthIdpToken(
                idpType,
                authCode,
                redirectUri
            ) { resultAPI, userId, userToken ->
                val retResultAPI: ResultAPI
                if (resultAPI.isSuccess) {
                    // A successful call with a blank id or token is downgraded to
                    // AuthV4InvalidResponseData, and nothing is stored.
                    if (userId.isNotBlank() && userToken.isNotBlank()) {
                        LoggerImpl.d("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, get userId and token")
                        // Save the userId and token
                        myProviderInfo.providerUserId = userId
                        // this is the provider object, so the token is kept in the adapter's
                        // userToken and is read back on the callback line below.
                        this.userToken = userToken
                        isLogIn = true
                        retResultAPI = resultAPI
                    } else {
                        LoggerImpl.w("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, fail to get userId and token")
                        retResultAPI = ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "getAuthIdpToken invalid response data(empty - token, userId"
                        )
                    }
                } else {
                    LoggerImpl.w("[AuthV4ProviderGooglePlayGames] getTokenWithAuthCode, fail to do getAuthIdpToken")
                    retResultAPI = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4InvalidResponseData,
                        "getAuthIdpToken invalid response data"
                    )
                }

                // Passes the stored values rather than the network's, so on a failed exchange the
                // caller gets whatever an earlier login left behind, for example an empty id and
                // null token after logout().
                callback.invoke(retResultAPI, myProviderInfo.providerUserId, this.userToken)
            }
        } else {
            val resultAPI = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4ProviderLoginError,
                "Auth Code is empty."
            )
            callback.invoke(resultAPI, null, null)
        }
    }

    /**
     * Only checks for an existing authenticated session and never starts interactive sign-in; a
     * missing token yields AuthV4GoogleResponseFailPGSGetPlayerId with the module's failReason.
     */
    fun getPlayerId(callback: (ResultAPI, userId: String?, userToken: String?) -> Unit) {
        if (googlePlayGames != null) {
            googlePlayGames?.isAuthenticated { accessToken, failReason ->
                if (accessToken != null) {
                    LoggerImpl.d("[AuthV4GooglePlayGames] getPlayerId - Authenticated")
                    signInSuccessful(accessToken, callback)
                } else {
                    LoggerImpl.w("[AuthV4GooglePlayGames] getPlayerId - Authenticated failed.\nfailReason = $failReason")
                    callback.invoke(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4GoogleResponseFailPGSGetPlayerId,
                            failReason
                        ), null, null
                    )
                }
            }
        } else {
            LoggerImpl.w("[AuthV4GooglePlayGames] getPlayerId - Create the Google Api Client failed.")
            callback.invoke(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "GooglePlayGames does not exist."
                ), null, null
            )
        }
    }

    /**
     * True only when the module is present and its server client id is non-blank; login() refuses
     * to proceed otherwise.
     */
    override fun isProvisionalKey(): Boolean {
        return (googlePlayGames?.playGamesServerClientId?.isNotBlank() == true)
    }

    /**
     * Checks run in order: the module exists, then the server client id, then a silent
     * authenticated check, then interactive sign-in; each failure reports to the listener and
     * stops.
     */
    override fun login(listener: AuthV4ProviderAdapter.ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] login()")
        if (googlePlayGames == null) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - GooglePlayGames does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "GooglePlayGames does not exist."
                )
            )
            return
        } else if (isProvisionalKey().not()) {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        if (googlePlayGames != null) {
            googlePlayGames?.isAuthenticated { accessToken, failReason ->
                if (accessToken != null) {
                    LoggerImpl.d("[AuthV4GooglePlayGames] login - Authenticated")
                    signInSuccessful(accessToken) { resultAPI, _, _ ->
                        listener.onProviderLoginListener(resultAPI)
                    }
                } else {
                    // Interactive sign-in is attempted only when the silent check returned no
                    // token; its auth code then goes through the same token exchange.
                    googlePlayGames?.signIn { authCode, error ->
                        if (authCode != null) {
                            LoggerImpl.d("[AuthV4GooglePlayGames] login - Sign-In successful.")
                            signInSuccessful(authCode) { resultAPI, _, _ ->
                                listener.onProviderLoginListener(resultAPI)
                            }
                        } else {
                            LoggerImpl.w("[AuthV4GooglePlayGames] login - Sign-In failed : " + error)
                            listener.onProviderLoginListener(
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4ProviderLoginError,
                                    error
                                )
                            )
                        }
                    }
                }
            }
        } else {
            LoggerImpl.w("[AuthV4GooglePlayGames] login - Create the Google Api Client failed.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    "Create the Google Api Client failed."
                )
            )
        }
    }

    override fun logout(listener: AuthV4ProviderAdapter.ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GooglePlayGames] logout()")
        // State is reset only when a login succeeded. The provider id becomes "" rather than null,
        // while the name, image, token and app id become null.
        if (isLogIn) {
            myProviderInfo.providerUserId = ""
            myProviderInfo.providerAppId = null

            userName = null
            userProfileImage = null
            userToken = null

            isLogIn = false
        }

        // The listener always receives a default ResultAPI, whether or not anything was cleared.
        listener.onProviderLogoutListener(ResultAPI())
    }
    
    /**
     * Behaves exactly like the single-argument logout(); bRemoveProviderAlso does not change
     * anything.
     */
    override fun logout(logoutListener: AuthV4ProviderAdapter.ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
