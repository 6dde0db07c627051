/*
 * Bridges an optional X module to the provider adapter. Login checks that the module and its
 * client id exist, then lets the module's callback either report a cancel or store the token, user
 * id and nickname in the inherited session fields. Logout only resets those fields locally and
 * never calls the module. Friend lists are not supported and get a -2 result on the main thread.
 * Nothing stops a second login from starting while one is running.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderX

object AuthV4ProviderX : AuthV4ProviderAdapter(AuthV4.ProviderType.X) {
    private val providerX by lazy {
        HiveModuleManager.getHiveModule(ProviderX::class.java.name) as? ProviderX
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider X] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider X] GetFriends - not supported provider."
            ), null)
        }
    }

    /**
     * False when the module is missing or its client id is blank.
     */
    override fun isProvisionalKey(): Boolean =
        providerX?.xClientId?.isNotBlank() ?: false

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d( "[AuthV4ProviderX] X Login")
        // Both early failures call the listener directly on the caller's thread instead of going
        // through toMainThread.
        if (providerX == null) {
            LoggerImpl.w("[AuthV4ProviderX] login - X does not exist.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "X does not exist."))
            return
        }
        if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4ProviderX] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        providerX?.login(HiveActivity.recentActivity) { providerUserId, providerUserNickname, accessToken, error ->
            if (accessToken.isNullOrBlank() || providerUserId.isNullOrBlank()) {
                LoggerImpl.d("[Provider X] Login, fail to receive accessToken.")
                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, error), listener)
            } else {
                LoggerImpl.d("[AuthV4ProviderX] Login success.\n    id: ${providerUserId}\n    name: ${providerUserNickname}\n")
                userToken = accessToken
                myProviderInfo.providerUserId = providerUserId
                userName = providerUserNickname
                isLogIn = true
                toMainThread(ResultAPI(), listener)
            }
        } ?: run {
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "X does not exist."))
        }
    }

    /**
     * Session fields are cleared at once and synchronously, before the listener hears anything.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider X] Logout")
        userToken = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false
        // The result comes from a posted block, which then passes through toMainThread as well.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider X] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    /**
     * bRemoveProviderAlso has no effect.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
