/*
 * Connects an optional Xiaomi module to the provider adapter. Login hands off to the module and
 * counts the callback as a success only when it reports success together with a non-blank user id
 * and session id. On success the session id is stored as the provider token, alongside the user id
 * and nickname. Logout goes through the module and clears the session fields inside its callback,
 * so state changes only once the module answers. Friend lists are answered with a not-supported
 * result.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderXiaomi

object AuthV4ProviderXiaomi : AuthV4ProviderAdapter(AuthV4.ProviderType.XIAOMI) {
    private val providerXiaomi by lazy {
        HiveModuleManager.getHiveModule(ProviderXiaomi::class.java.name) as? ProviderXiaomi
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4ProviderXiaomi] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[AuthV4ProviderXiaomi] GetFriends - not supported provider."
            ), null)
        }
    }

    /**
     * No client key is needed, so the key check in login never fails.
     */
    override fun isProvisionalKey(): Boolean =
        true

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d( "[AuthV4ProviderXiaomi] Xiaomi Login")
        // A missing module is reported straight to the listener on the caller's thread.
        if (providerXiaomi == null) {
            LoggerImpl.w("[AuthV4ProviderXiaomi] login - Xiaomi does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Xiaomi does not exist."))
            return
        }
        if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4ProviderXiaomi] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        providerXiaomi?.login(HiveActivity.recentActivity) { result, errorCode, errorMsg, userId, nickname, sessionId ->
            if (result && !userId.isNullOrBlank() && !sessionId.isNullOrBlank()) {
                LoggerImpl.d("[AuthV4ProviderXiaomi] Login success.\n    userId: ${userId}\n    nickname: ${nickname}\n")
                // The session id serves as the access token for this provider.
                userToken = sessionId
                myProviderInfo.providerUserId = userId
                userName = nickname
                isLogIn = true
                toMainThread(ResultAPI(), listener)
            } else {
                LoggerImpl.d("[AuthV4ProviderXiaomi] Login failed to receive accessToken.(${errorMsg}[${errorCode}])")
                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, "${errorMsg}(${errorCode})"), listener)
            }
        } ?: run {
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ProviderXiaomi does not exist."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4ProviderXiaomi] Logout")
        // Success is reported whatever the module returns; result, code and message are only
        // logged.
        providerXiaomi?.logout(HiveActivity.recentActivity) { result, errorCode, errorMsg ->
            userToken = null
            myProviderInfo.providerUserId = ""
            userName = null
            isLogIn = false
            mainThreadHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4ProviderXiaomi] logout ${result}. ${errorMsg}(${errorCode})")
                toMainThread(ResultAPI(), listener)
            }
        }
    }

    /**
     * The removal flag is ignored, so this just delegates to the single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
