/*
 * Connects the SocialV4 provider contract to a Google Play Games module, which is looked up once
 * from HiveModuleManager. If that module is absent, the connection checks report false and the
 * sign-in requests do nothing, so their listeners never fire. Both requestPlayerId and
 * handleSocialRequestUserTokenScheme call signIn and turn the token into a result: a JSON string
 * holding the token, or a scheme JSON object with service, type and error_code.
 */
package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import org.json.JSONObject

/**
 * @exclude
 */
internal object SocialV4ProviderGooglePlayGames : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE_PLAY_GAMES) {
    /**
     * Resolved on first access; the safe cast gives null for a missing or mismatched module, and
     * each member below falls back on that null.
     */
    private val googlePlayGames by lazy {
        HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
    }

    override fun getServiceName(): String {
        return "googlepgs"
    }

    override fun disconnect() {}

    override fun isConnected(): Boolean =
        googlePlayGames?.lastAuthenticated() ?: false

    override fun isGamesV2(): Boolean =
        googlePlayGames?.run { true } ?: false

    override fun requestPlayerId(listener: SocialV4RequestListener) {
        googlePlayGames?.signIn { token, message ->
            when (token.isNullOrBlank()) {
                true -> {
                    listener.onComplete(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailPGSGetPlayerId, message), "")
                }

                false -> {
                    val response = ResultAPI()
                    // The caller receives JSON such as {"token":"abc"} as the player id, not a
                    // bare id.
                    val playerId = JSONObject().apply {
                        this.put("token", token)
                    }.toString()
                    listener.onComplete(response, playerId)
                }
            }
        }
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        googlePlayGames?.signIn() { token, message ->
            val response = runCatching {
                JSONObject().apply {
                    this.put("service", getServiceName())
                    this.put("type", "social/request_user_token")
                    // Only a null token counts as failure, so a blank token is sent with
                    // error_code 0.
                    when (token) {
                        null -> {
                            this.put("error_code", -9)
                            LoggerImpl.w("handleSocialRequestUserTokenScheme: " + message)
                        }

                        else -> {
                            this.put("token", token)
                            this.put("error_code", 0)
                        }
                    }
                }
            }
            // If building the JSON throws, the listener still gets called, with an empty object.
            listener.onResult(response.getOrDefault(JSONObject()))
        }
    }
}
