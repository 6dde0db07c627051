/*
 * Adapts the Funtap login module, found at runtime through HiveModuleManager, to the provider
 * adapter contract for FUNTAP. login first checks that the module is present, that its app key is
 * non-blank and that no login is already running. It then calls the module with the most recent
 * activity. The module's callback writes the shared userToken, providerUserId and isLogIn state,
 * which logout later clears. Friend and profile queries are answered as unsupported, and those
 * results are posted to the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal

/**
 * Provisional Key 사용.
 */
object AuthV4ProviderFuntap : AuthV4ProviderAdapter(AuthV4.ProviderType.FUNTAP) {
    /**
     * Resolved once, on first access. It stays null if the module is not registered or is not a
     * ProviderFuntapAppraisal, and login then reports a missing library.
     */
    private val providerFuntap: ProviderFuntapAppraisal? by lazy {
        HiveModuleManager.getHiveModule(ProviderFuntapAppraisal::class.java.name) as? ProviderFuntapAppraisal
    }

    /**
     * Set just before the module login call and cleared at the start of its callback. A second
     * login made while one is pending therefore gets an in-progress result instead of a second
     * module call.
     */
    private var isLoginProgress = false

    /**
     * The module's app key serves as the provisional key. A missing module, a null key and a blank
     * key all count as absent.
     */
    override fun isProvisionalKey(): Boolean {
        return providerFuntap?.appKey?.isNotBlank() ?: false
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderFuntap] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[AuthV4ProviderFuntap] getFriends() - not supported."
                ), null
            )
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderFuntap] getProfile() - not supported.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[AuthV4ProviderFuntap] getProfile() - not supported."
                )
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderFuntap] Funtap Login")
        if (providerFuntap == null) {
            LoggerImpl.w("[AuthV4ProviderFuntap] login - Funtap does not exist.")
            // Unlike the later failures, this one is delivered synchronously on the caller's
            // thread rather than through toMainThread.
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "Funtap does not exist."
                )
            )
            return
        }

        if (isProvisionalKey() == false) {   //provisional key 가 없으면 로그인 불가
            val resultAPI = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
            toMainThread(resultAPI, listener)
            return
        }

        if (isLoginProgress) {
            LoggerImpl.w("[AuthV4ProviderFuntap] login in progress")
            val resultAPI = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[AuthV4ProviderFuntap] login in progress")
            toMainThread(resultAPI, listener)
            return
        }

        isLoginProgress = true
        providerFuntap?.login(HiveActivity.recentActivity) { loginStatus, userId, loginToken ->
            isLoginProgress = false
            val isLogin = loginStatus == ProviderFuntapAppraisal.LoginResult.Success
            // Any non-Success status, or a success that lacks either the user id or the token, is
            // reported as a cancel and wipes the stored identity.
            if (isLogin == false || userId.isNullOrBlank() || loginToken.isNullOrBlank()) {
                LoggerImpl.i("[AuthV4ProviderFuntap] Funtap Login Fail")
                userToken = null
                myProviderInfo.providerUserId = ""
                isLogIn = false;
                toMainThread(ResultAPI(
                    -6,
                    ResultAPI.Code.AuthV4ProviderLoginCancel
                ), listener)
                return@login
            }

            LoggerImpl.i("[AuthV4ProviderFuntap] Funtap Login Success")
            userToken = loginToken
            myProviderInfo.providerUserId = userId
            isLogIn = true
            toMainThread(ResultAPI(), listener)
        } ?: run {
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "Funtap does not exist."
                )
            )
        }
    }

    /**
     * Local state is cleared and success is reported without waiting for any result from the
     * module's logout.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderFuntap] Funtap Logout")
        providerFuntap?.logout()
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    /**
     * The removal flag has no effect here.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
