/*
 * Adapts an optional VK module to the AuthV4 provider contract for the VK provider type. Login
 * needs the module and a non-blank vkClientId. The module's callback returns either a user object
 * or null, plus an error text. On success the user's idToken, id, name and avatar, along with the
 * client id, are copied into the shared provider state, which logout clears. Friend lists are not
 * offered.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderVk

object AuthV4ProviderVk : AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {

    private val providerVk : ProviderVk? by lazy {
        HiveModuleManager.getHiveModule(ProviderVk::class.java.name) as? ProviderVk
    }

    override fun isProvisionalKey(): Boolean {
        // False when the module is missing or when vkClientId is null, empty or blank.
        return providerVk?.vkClientId?.isNotBlank() ?: false
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider VK] Logout")
        userToken = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false

        // The success result comes from a task posted to the main-thread handler, after the fields
        // above have already been cleared.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider VK] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider VK] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Provider VK] GetFriends - not supported provider."), null
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderVk] VK Login")
        if (providerVk == null) {
            LoggerImpl.w("[AuthV4ProviderVk] login - VK does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "VK does not exist.")
            )
            return
        }

        if(!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4ProviderVk] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            )
            return
        }

        providerVk?.let { vk ->
            vk.login(HiveActivity.recentActivity) { user, error ->
                if (user == null) {
                    LoggerImpl.d("[Provider VK] Login, fail to receive accessToken.")
                    toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, error), listener)
                } else {
                    LoggerImpl.d("[AuthV4ProviderVk] Login success.\n    $user\n")
                    userToken = user.idToken
                    // Records the client id as the provider app id, reading it again from the
                    // module at callback time.
                    myProviderInfo.providerAppId = providerVk?.vkClientId
                    myProviderInfo.providerUserId = user.id
                    userName = user.name
                    userProfileImage = user.avatar
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                }
            }
        } ?: listener.onProviderLoginListener(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "VK does not exist.")
        )
    }
}
