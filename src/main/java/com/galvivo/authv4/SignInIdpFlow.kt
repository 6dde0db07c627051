/*
 * Signs a player in through an identity provider: it gathers app, device and provider credentials,
 * agreement data and a PKCE S256 code challenge into a SignInIdp request, then sends it and builds
 * a PlayerInfo from a successful response. The code verifier made before the request is reused for
 * the oauth/token exchange of the returned authorization code, so both steps must run within the
 * same call. The callback is invoked once on each normally returning path, with either the failing
 * result and null player data or the player info plus refresh token.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.OauthToken
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Sign-in via an idp. <br>
 * Includes oauth/token exchange on success.
 *
 * @param provider  provider adapter <br>
 * @param player    value sent as the player parameter <br>
 * @param callback  (resultAPI, idpResponse, playerInfo-or-null, refreshToken-or-null) <br>
 */
internal suspend fun signInIdpFlow(
    provider: AuthV4ProviderAdapter,
    player: String,
    callback: (ResultAPI, SignInIdp, PlayerInfo?, String?) -> Unit,
) {
    val protocol = Protocol<SignInIdp>()
    val did: String? = HiveLifecycle.getDid()
    // The stored agreement value is parsed as a JSON array. A missing key, a blank value or a
    // parse failure leaves it null, and the request then carries JSONObject.NULL for the agreement
    // field.
    val agreedDataJson: JSONArray? = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        ?.takeIf { it.isNotBlank() }
        ?.let {
            try {
                JSONArray(it)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                null
            }
        }

    // The verifier stays local and is sent only to oauth/token later, while its challenge goes
    // into this request, which ties the two calls together.
    val codeVerifier: String = Crypto.generateCodeVerifier()
    val codeChallenge: String? = Crypto.generateCodeChallenge(codeVerifier)

    try {
        protocol.setParam(KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(KEY_did, did)
        protocol.setParam(KEY_sdk_version, "4.26.4.0")
        protocol.setParam(KEY_os_version, Android.OSVersion)
        protocol.setParam(KEY_os_api_level, Android.OSVersionCode)
        protocol.setParam(KEY_os, Platform.getPlatform())
        protocol.setParam(KEY_device_model, Android.getDeviceModel())
        protocol.setParam(KEY_country, Android.country)
        protocol.setParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
        protocol.setParam(KEY_idp_id, provider.idpType.value)
        protocol.setParam(KEY_idp_user_id, provider.userId)
        protocol.setParam(KEY_idp_token, provider.userToken)
        protocol.setParam(KEY_idp_code, provider.userCode)
        protocol.setParam(KEY_idp_appid, provider.idpAppId)
        protocol.setParam(KEY_agreement, agreedDataJson ?: JSONObject.NULL)
        protocol.setParam(KEY_player, player)

        // Google only, pgs player id (legacy)
        if (provider.idpType == ProviderType.GOOGLE && Configuration.googleLegacySupport) {
            // Suspends until the Play Games player id callback fires. The pgs id is added only
            // when it is non-blank, and the isActive check skips resuming a continuation that is
            // no longer active, for example after cancellation.
            suspendCancellableCoroutine<Boolean> { cont ->
                AuthV4ProviderGooglePlayGames.getPlayerId { _, pgsPlayerId, _ ->
                    if (!pgsPlayerId.isNullOrBlank()) {
                        protocol.setParam(KEY_pgs_player_id, pgsPlayerId)
                    }
                    if (cont.isActive) {
                        cont.resume(true)
                    }
                }
            }
        }

        protocol.setParam(KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")
        protocol.setParam(KEY_client_id, Configuration.primaryClientId)

        protocol.setParam(KEY_code_challenge, codeChallenge)
        protocol.setParam(KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
        // A failure while filling parameters is only logged, and the request below is still sent
        // with whatever parameters were set before it.
        LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
    }

    val responseSignInIdp: SignInIdp = protocol.request()
    // Starts as the sign-in result and is replaced by the token-exchange error or the invalid-data
    // result if a later step fails.
    var internalResultAPI: ResultAPI = AuthV4Network.toResultAPI(responseSignInIdp.response)
    var internalPlayerInfo: PlayerInfo? = null
    var refreshToken: String? = null

    if (responseSignInIdp.response.isSuccess) {
        val playerInfo = PlayerInfo()

        try {
            // org.json getLong and getString throw on an absent key, and the elvis throws cover a
            // null data object. Either way control reaches the catch at 181, which reports
            // AuthV4InvalidResponseData with null player info.
            playerInfo.playerId = responseSignInIdp.response.data?.getLong("player_id") ?: run {
                throw Exception("player id is empty")
            }

            playerInfo.playerToken = responseSignInIdp.response.header?.get("Authorization") ?: run {
                throw Exception("player token is empty")
            }

            playerInfo.did = HiveLifecycle.getDid() ?: ""

            // optBoolean already yields false for an absent key, so the fallback only matters when
            // data itself is null.
            playerInfo.isNewUser = responseSignInIdp.response.data?.optBoolean("is_new_user") ?: false

            val idpUserId = responseSignInIdp.response.data?.getString("idp_user_id") ?: run {
                throw Exception("invalid provider user id.")
            }
            val idpIdStr = responseSignInIdp.response.data?.getString("idp_id") ?: run {
                throw Exception("invalid provider type.")
            }
            // Ids that do not map to a ProviderType are stored in customProviderInfoData under the
            // raw id string.
            val providerType = ProviderType.getProviderType(idpIdStr)
            val idpEmail = responseSignInIdp.response.data?.optString("idp_email") ?: ""

            if (providerType != null) {
                val providerInfo = ProviderInfo(providerType, idpUserId)
                providerInfo.providerEmail = idpEmail
                playerInfo.providerInfoData[providerType] = providerInfo
            } else {
                playerInfo.customProviderInfoData[idpIdStr] = ProviderInfo(idpIdStr, idpUserId)
            }

            // idp list in response
            val idpList = responseSignInIdp.response.list
            if (idpList != null) {
                // Each entry is parsed separately, so a malformed entry is logged and skipped
                // without failing the sign-in. Guest and auto entries and user ids that are blank
                // or "-1" are ignored. An entry for the signed-in type overwrites the one set
                // above but keeps the same email.
                for (i in 0 until idpList.length()) {
                    try {
                        val idpJson = idpList.getJSONObject(i)
                        val userID = idpJson.getString("idp_user_id")
                        val idpID = idpJson.getString("idp_id")
                        val type = ProviderType.getProviderType(idpID)

                        if (type != ProviderType.GUEST && type != ProviderType.AUTO) {
                            if (!userID.isNullOrBlank() && "-1" != userID) {
                                if (type != null) {
                                    val providerInfo = ProviderInfo(type, userID)
                                    if (type == providerType) {
                                        providerInfo.providerEmail = idpEmail
                                    }
                                    playerInfo.providerInfoData[type] = providerInfo
                                } else if (!idpID.isNullOrBlank()) {
                                    playerInfo.customProviderInfoData[idpID] = ProviderInfo(idpID, userID)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : ${idpList.toString(4)}")
                    }
                }
            }

            // --- oauth/token exchange ---
            val authorizationCode = responseSignInIdp.response.authorizationCode
            // Exchanges the sign-in authorization code together with the verifier from 54. Player
            // info is published only when this exchange succeeds.
            val response: OauthToken.OauthTokenResponse = AuthV4Network.oauthToken(authorizationCode, codeVerifier)
            val resultAPI = AuthV4Network.toResultAPI(response)
            if (resultAPI.isSuccess) {
                playerInfo.accessToken = response.accessToken
                refreshToken = response.refreshToken
                internalPlayerInfo = playerInfo
            } else {
                LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $internalResultAPI")
                internalResultAPI = resultAPI
                internalPlayerInfo = null
                refreshToken = null
                callback(internalResultAPI, responseSignInIdp, internalPlayerInfo, refreshToken)
                return
            }
        } catch (e: Exception) {
            LoggerImpl.wL("ResponseAuthSignInIdp Exception: $e\n$responseSignInIdp")
            LoggerImpl.wR("ResponseAuthSignInIdp Exception: $e")
            // Any exception from parsing or the token exchange discards the partial player data
            // and the refresh token.
            internalPlayerInfo = null
            refreshToken = null
            internalResultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. ${"ResponseAuthSignInIdp Exception: $e\n$responseSignInIdp"}")
        }
    }

    // Reached when sign-in fails (result taken from the response, null player data), on full
    // success, or after a parse exception.
    callback(internalResultAPI, responseSignInIdp, internalPlayerInfo, refreshToken)
}
