package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * SignOut 처리 중 Provider Logout 콜백을 받는 클래스
 *
 * @property apiName String
 * @property listener AuthV4SignOutListener?
 * @constructor
 */
internal class SignOutLogoutListener(
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignOutListener?
) : AuthV4ProviderAdapter.ProviderLogoutListener {

    override fun onProviderLogoutListener(result: ResultAPI) {
        // Clear the in-progress flag before reporting, so the listener sees it already false.
        AuthV4Impl.isInProgressSign = false
        // A fresh ResultAPI() is reported whatever the provider logout returned.
        AuthV4Impl.onSignOutFinish(ResultAPI(), apiName, listener)
    }
}
