/*
 * Adapts an optional Telegram module to the AuthV4 provider contract for the TELEGRAM provider
 * type. Login needs the module to be present and to carry a non-blank telegramBotId. It then
 * passes the recent activity to the module and stores the returned id, name and token in the
 * shared provider state. Logout clears that state and reports success. Friend lists are not
 * offered.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram

object AuthV4ProviderTelegram : AuthV4ProviderAdapter(AuthV4.ProviderType.TELEGRAM) {

    private val providerTelegram : ProviderTelegram? by lazy {
        HiveModuleManager.getHiveModule(ProviderTelegram::class.java.name) as? ProviderTelegram
    }

    override fun isProvisionalKey(): Boolean {
        // False when the module is missing or when telegramBotId is null, empty or only
        // whitespace.
        return providerTelegram?.telegramBotId?.isNotBlank() ?: false
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] Logout")
        // Clears userCode along with the fields that login fills.
        userCode = null
        userToken = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Telegram] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[AuthV4Telegram] GetFriends - not supported provider."), null
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4Telegram] Telegram Login")
        if(providerTelegram == null) {
            LoggerImpl.w("[AuthV4Telegram] login - Telegram does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Telegram does not exist.")
            )
            return
        }

        // Checked after the null-module check, so a missing module reports -13 rather than -1.
        if(!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4Telegram] login - Provisional key does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            )
            return
        }

        providerTelegram?.let {
            // The callback gives id, name, token and error in that order. Only id and token decide
            // success, so a blank name still logs in.
            it.login(HiveActivity.recentActivity) { id, name, token, error ->
                if (id.isNullOrBlank() || token.isNullOrBlank()) {
                    LoggerImpl.d("[AuthV4Telegram] Login, fail to receive data.")
                    // The module's error text is passed through as the result message, and the
                    // stored login state is not touched on this path.
                    toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, error), listener)
                }
                else {
                    LoggerImpl.d("[AuthV4Telegram] Login success.\n    id: $id\n    name: $name\n")
                    myProviderInfo.providerUserId = id
                    userName = name
                    userToken = token
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                }
            }
        } ?: listener.onProviderLoginListener(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Telegram does not exist.")
        )
    }
}
