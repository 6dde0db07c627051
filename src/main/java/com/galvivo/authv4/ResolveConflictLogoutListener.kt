/*
 * Finishes conflict resolution once the conflicting provider has logged out. Whatever the logout
 * result, it clears the stored conflict player and custom sign-in key and ends the in-progress
 * sign flag. It then reports Success to the caller on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

internal class ResolveConflictLogoutListener(
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ResolveConflictListener
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        // The logout result is only logged as a warning, so a failed logout still ends in the
        // Success callback below.
        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        AuthV4Impl.isInProgressSign = false
        val message = "[resolveConflict] $conflictProviderType Success"
        LoggerImpl.w(AuthV4.TAG, message)
        // Error code 0 with Success and the provider name in the message is the only result this
        // listener ever delivers.
        val api = ResultAPI(0, ResultAPI.Code.Success, message)
        Android.runOnMainThread {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
            listener.onAuthV4ResolveConflict(api)
        }
    }
}
