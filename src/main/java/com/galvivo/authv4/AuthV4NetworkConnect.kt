/*
 * Builds a Connect request with app, device, identity-provider and player fields, sends it, and
 * maps the server's answer to a ResultAPI. When the server reports a conflicting player, the
 * response data is read into a new PlayerInfo holding the other player's id and provider link.
 * Once request() returns, the callback gets the result, the raw response, and that conflict
 * PlayerInfo or null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.Connect
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun connectAuthV4Network(
    provider: AuthV4ProviderAdapter,
    playerInfo: AuthV4.PlayerInfo,
    callback: (result: ResultAPI, response: Connect, playerInfo: AuthV4.PlayerInfo?) -> Unit
) {
    // The factory lambda creates the request by reflection, and apply fills it in before request()
    // sends it. An exception while setting parameters is only logged, so the request is still sent
    // with whatever was set before the failure.
    val response = Protocol { Connect::class.java.getDeclaredConstructor().newInstance() }.apply {
        val did = HiveLifecycle.getDid()
        try {
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
            setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            setParam(HiveKeys.KEY_os, Platform.getPlatform())
            setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
            setParam(HiveKeys.KEY_idp_user_id, provider.userId)
            setParam(HiveKeys.KEY_idp_token, provider.userToken)
            setParam(HiveKeys.KEY_idp_code, provider.userCode)
            setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
            // The player token goes into the Authorization header rather than the body parameters.
            setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            setOauthToken(AuthV4Account)

            // Legacy Google sign-in also needs the Play Games player id before the request is sent
            if (provider.idpType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) {
                // Suspends inside apply, so request() does not run until
                // ConnectPlayerIdCallback resumes this continuation.
                suspendCancellableCoroutine<Boolean> {
                    // The callback is given this request and the continuation, so it can act on
                    // the request before resuming it. request() waits until then.
                    AuthV4ProviderGooglePlayGames.getPlayerId(ConnectPlayerIdCallback(this, it))
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] connect Exception: $e")
        }
    }.request()
    var resultAPI = AuthV4Network.toResultAPI(response.response)

    var updateInfo: AuthV4.PlayerInfo? = null
    // Only the conflict code fills updateInfo. Success and every other code pass null to the
    // callback.
    if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
        try {
            // If data is null, updateInfo stays null and no error is raised. An exception while
            // reading the fields goes to the catch below.
            updateInfo = response.response.data?.run {
                AuthV4.PlayerInfo().also { info ->
                    info.playerId = this.getLong("player_id")
                    val idpUid = this.getString("idp_user_id")
                    val idpId = this.getString("idp_id")
                    val idpType = AuthV4.ProviderType.getProviderType(idpId)
                    if (idpType != null) {
                        // A known provider is stored under its enum type. An unknown but non-blank
                        // id such as "foo" goes to customProviderInfoData["foo"]. A blank unknown
                        // id adds no provider entry.
                        info.providerInfoData[idpType] = AuthV4.ProviderInfo(idpType, idpUid)
                    } else if (idpId.isNotBlank()) {
                        info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUid)
                    }
                }
            }
        } catch (cause: Exception) {
            val message = "ResponseAuthConnect Exception: $cause\n$response"
            LoggerImpl.w(message)
            LoggerImpl.wR("ResponseAuthConnect Exception: $cause")
            // The conflict result is replaced by a handling-failure result with code -8.
            // updateInfo is cleared so the caller never gets a partly built player.
            resultAPI = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4ConflictPlayerHandlingFail,
                "invalid CONFLICT_PLAYER data: $message"
            )
            updateInfo = null
        }
    }
    callback(resultAPI, response, updateInfo)
}
