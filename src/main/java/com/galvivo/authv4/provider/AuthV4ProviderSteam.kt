/*
 * Adapts an optional Steam module to the AuthV4 provider contract for the STEAM provider type. The
 * module is looked up once by class name. Login hands the recent activity to it, and the module's
 * callback fills the shared provider state (providerUserId, userToken, isLogIn) that logout later
 * clears. A flag turns away a second login while the first is still waiting for that callback.
 * Profile and friend queries are not offered and answer with an error.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam

object AuthV4ProviderSteam : AuthV4ProviderAdapter(AuthV4.ProviderType.STEAM) {

    /**
     * Resolved on first access through the lazy delegate and then cached, so a module that is
     * absent at that moment stays null for the life of this object.
     */
    private val steam : ProviderSteam? by lazy {
        HiveModuleManager.getHiveModule(ProviderSteam::class.java.name) as? ProviderSteam
    }

    /**
     * Set just before the module's login starts and cleared first thing in its callback; while it
     * is true, further login calls get the -3 in-progress result.
     */
    private var isLoginProgress: Boolean = false

    /**
     * Returns true without any lookup, so Steam login does not depend on a configured key.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    /**
     * Resets the three fields that a successful login sets and reports success without calling
     * into the Steam module.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Logout")
        myProviderInfo.providerUserId = ""
        userToken = null
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderSteam] getProfile() - not supported.")
        // Posting to the handler queues the -2 not-supported result, so the listener hears back
        // later even when this is called on the main thread.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[AuthV4ProviderSteam] getProfile() - not supported.")
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderSteam] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[AuthV4ProviderSteam] getFriends() - not supported."), null
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Login")

        // A missing module is reported synchronously on the caller's thread, unlike the later
        // results, which go through toMainThread.
        if(steam == null) {
            LoggerImpl.w("[AuthV4ProviderSteam] login - Steam does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Steam does not exist.")
            )
            return
        }

        if(!isProvisionalKey()) {
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            toMainThread(result, listener) // Just call back
            return
        }

        // multiple login check
        if (isLoginProgress) {
            LoggerImpl.w("[AuthV4ProviderSteam] login in progress")
            toMainThread(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[AuthV4ProviderSteam] login in progress"), listener)
            return
        }
        isLoginProgress = true

        steam?.let {
            it.login(HiveActivity.recentActivity) { token, id ->
                isLoginProgress = false
                // Both values must be non-blank; a token with a null id, for example, still counts
                // as a cancel and leaves the state logged out.
                if (token.isNullOrBlank() || id.isNullOrBlank()) {
                    myProviderInfo.providerUserId = ""
                    userToken = null
                    isLogIn = false
                    val result = ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel)
                    toMainThread(result, listener)
                } else {
                    myProviderInfo.providerUserId = id
                    userToken = token
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                }
            }
        } ?: listener.onProviderLoginListener(
            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Steam does not exist.")
        )
    }
}
