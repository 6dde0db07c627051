/*
 * Adapts an optional Weverse module, looked up once through HiveModuleManager, to the provider
 * adapter's login and logout contract. Login runs a chain of checks before handing off to the
 * module: the module must be present, its client id set, and no login already running. The
 * module's callback then fills the inherited session fields providerUserId, userToken and isLogIn
 * and reports through toMainThread. Logout clears those same fields, and friends and profile
 * requests get a not-supported result posted to the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse

object AuthV4ProviderWeverse : AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {
    /**
     * Guards against overlapping logins; it is set just before the module call and cleared first
     * thing in its callback.
     */
    private var isLoginProgress = false
    /**
     * Resolved on first access; null when no module is registered under the interface's class name
     * or the registered one is not a ProviderWeverse.
     */
    private val weverse by lazy {
        HiveModuleManager.getHiveModule(ProviderWeverse::class.java.name) as? ProviderWeverse
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderWeverse] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                -2,
                ResultAPI.Code.AuthV4WeverseNotSupported,
                "[AuthV4ProviderWeverse] getFriends() - not supported."
            ), null)
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderWeverse] getProfile() - not supported.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(ResultAPI(
                -2,
                ResultAPI.Code.AuthV4WeverseNotSupported,
                "[AuthV4ProviderWeverse] getProfile() - not supported."
            ))
        }
    }

    /**
     * True only when the module exists and its client id is neither null nor blank; a missing
     * module makes the chain null, and null == false is false.
     */
    override fun isProvisionalKey(): Boolean =
        weverse?.weverseClientId?.isNullOrBlank() == false

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Login")
        if (weverse == null) {
            LoggerImpl.w("[AuthV4ProviderWeverse] login - Weverse does not exist.")
            // Unlike the later checks, this failure goes to the listener directly on the calling
            // thread rather than through toMainThread.
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist."))
            return
        }
        if (!isProvisionalKey()) {
            toMainThread(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
            return
        }
        if (isLoginProgress) {
            LoggerImpl.w("[AuthV4ProviderWeverse] login in progress")
            toMainThread(ResultAPI(-3, ResultAPI.Code.AuthV4WeverseInProgressLoginLogout, "[AuthV4ProviderWeverse] login in progress"), listener)
            return
        }

        isLoginProgress = true
        // A blank user id or token counts as a cancel and resets the session, so a failed retry
        // leaves no earlier login marked as active.
        weverse?.login(HiveActivity.recentActivity) { userId, accessToken, message ->
            isLoginProgress = false

            if (userId.isNullOrBlank() || accessToken.isNullOrBlank()) {
                myProviderInfo.providerUserId = ""
                userToken = null
                isLogIn = false
                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4WeverseLoginCancel, message), listener)
                return@login
            }

            myProviderInfo.providerUserId = userId
            userToken = accessToken
            isLogIn = true
            toMainThread(ResultAPI(), listener)
        } ?: run {
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist."))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Logout")
        // Local state is cleared and success reported whatever the module does, including when it
        // is absent.
        weverse?.logout()
        myProviderInfo.providerUserId = ""
        userToken = null
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    /**
     * The removal flag is ignored, so both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
