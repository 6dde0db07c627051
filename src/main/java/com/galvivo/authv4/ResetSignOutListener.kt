/*
 * Completes a reset after sign-out. When sign-out failed, it also logs out every provider and
 * ignores their results. It then resets lifecycle state, deletes the property file, and clears the
 * setup flags, provider list and in-memory state.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

/**
 * reset 시 signOut 결과를 받아 내부 상태를 초기화하는 콜백
 */
internal class ResetSignOutListener : AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        // The steps below do not wait for the provider logout callback, which does nothing.
        if (result.isFailure) {
            AuthV4ProviderAdapter.allLogout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    // no-op
                }
            })
        }

        HiveLifecycle.onReset()

        Property.INSTANCE.deletePropertyFile()
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.idpList.clear()
        AuthV4Impl.memoryReset()
    }
}
