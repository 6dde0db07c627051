/*
 * Runs after a provider profile fetch. If the provider is still logged in, it uploads the
 * provider's user name and profile image for the player. Otherwise it passes the fetch result
 * straight to the callback.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl

internal class UploadProfileListener(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI) -> Unit
) : AuthV4ProviderAdapter.ProviderGetProfileListener {
    override fun onProviderGetProfileListener(result: ResultAPI) {
        if (provider.isLogIn) {
            // A null name or image is sent as an empty string, and the callback then gets the
            // upload's result rather than the fetch result.
            AuthV4Network.ProfileApi.upload(
                playerInfo = playerInfo,
                providerName = provider.idpType.value,
                profileImageUrl = provider.userProfileImage ?: "",
                profileName = provider.userName ?: ""
            ) { resultAPI, _ ->
                LoggerImpl.d("[${provider.idpType}] uploadProfile: $resultAPI")

                // 업로드 결과를 호출한다.
                callback.invoke(resultAPI)
            }

        } else {
            // This branch is taken when the provider is no longer logged in, whatever the fetch
            // result was.
            LoggerImpl.w("[${provider.idpType}] uploadProfile ignored: $result")

            // 결과를 그대로 호출한다.
            callback.invoke(result)
        }
    }
}
