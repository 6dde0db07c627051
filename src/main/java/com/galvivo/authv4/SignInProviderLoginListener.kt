/*
 * Takes the identity provider's login result and picks the next sign-in step. Failures and blank
 * provider user ids end sign-in through onSignInFinish with no account. Successes go on to
 * gamer-id processing, and Google logins may first chain a Play Games login when legacy Google
 * support is on.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.Configuration

internal class SignInProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val providerType: AuthV4.ProviderType
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLoginListener(resultAPI: ResultAPI) {
        if (resultAPI.isSuccess) {
            // A blank user id is reported as AuthV4ResponseFailProviderUserID (-8) even though the
            // provider itself reported success.
            if (provider.userId.isBlank()) {
                AuthV4Impl.onSignInFinish(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4ResponseFailProviderUserID,
                        "idp user id is empty."
                    ),
                    null,
                    fApiName,
                    listener
                )
            } else if (Configuration.googleLegacySupport && providerType == AuthV4.ProviderType.GOOGLE) {
                // The elvis branch runs whenever the safe call yields null, for example when no
                // Play Games adapter is available, so sign-in still proceeds with the Google
                // provider alone.
                val playGamesProvider = AuthV4ProviderAdapter.getInstance(
                    AuthV4.ProviderType.GOOGLE_PLAY_GAMES
                )
                playGamesProvider?.login(LegacyProviderLoginListener(provider, fApiName, listener)) ?: run {
                    AuthV4Impl.processGamerId(provider, fApiName, listener)
                }
            } else {
                AuthV4Impl.processGamerId(provider, fApiName, listener)
            }
        } else {
            // The provider's own failure result is passed through unchanged.
            AuthV4Impl.onSignInFinish(resultAPI, null, fApiName, listener)
        }
    }
}
