/*
 * Registers a provider for ProviderType.APPLE whose every operation fails with -2
 * AuthV4NotSupportedProviderType, delivered on the main thread. As a Kotlin object, it joins
 * providerMap on first access, for example through getInstance(APPLE). Only isProvisionalKey gives
 * a fixed non-error answer, true.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

object AuthV4ProviderAppleGameCenter : AuthV4ProviderAdapter(ProviderType.APPLE) {

    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(loginListener: ProviderLoginListener) {
        val msg = "[Login] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        toMainThread(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, msg), loginListener)
    }

    /**
     * Replaces the base image check, so userProfileImage is never examined. With a null listener
     * only the warning is logged.
     */
    override fun getProfile(getProfileListener: ProviderGetProfileListener?) {
        val msg = "[getProfile] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        mainThreadHandler.post {
            getProfileListener?.onProviderGetProfileListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, msg))
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun logout(logoutListener: ProviderLogoutListener) {
        val msg = "[Logout] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        toMainThread(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, msg), logoutListener)
    }

    /**
     * The flag is ignored; this yields the same not-supported result as the one-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * The friend id list is always null alongside the error.
     */
    override fun getFriends(friendsListener: ProviderFriendsListener) {
        val msg = "[getFriends] Apple is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        mainThreadHandler.post {
            friendsListener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, msg), null)
        }
    }
}
