/*
 * Signs a player in with the player token, then exchanges the returned authorization code for
 * OAuth tokens, and reports the outcome through callback. The SignInPlayer request carries device,
 * locale, player and agreement parameters along with a PKCE code challenge. On success, the
 * response data is filtered into the player's provider maps, and AuthV4Network.oauthToken is
 * called with the authorization code and the matching verifier. The callback runs once on every
 * path and gets the sign-in result, or in its place the token result or an invalid-data result
 * when those steps fail; refreshToken is null unless the exchange succeeded.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun signInPlayerFlow(
    playerInfo: AuthV4.PlayerInfo,
    callback: (result: ResultAPI, response: SignInPlayer, playerInfo: AuthV4.PlayerInfo, refreshToken: String?) -> Unit
) {
    val protocol = Protocol(SignInPlayerFactory)

    val did = HiveLifecycle.getDid()
    // Saved agreement data is sent only when it parses as a JSON array; missing, blank or
    // malformed data becomes null and is sent as JSONObject.NULL.
    val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.takeIf { it.isNotBlank() }?.let {
        try {
            JSONArray(it)
        } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
            null
        }
    }
    // Only the challenge goes out with this request; the verifier stays local and is passed to the
    // token exchange below to prove that the same client is asking.
    val codeVerifier = Crypto.generateCodeVerifier()
    val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

    // A failure while setting parameters is only logged, and the request is still sent with the
    // parameters set before the failure.
    try {
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
        protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
        protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
        protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_country, Android.country)
        protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
        protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
        protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
        protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        protocol.setOauthToken(AuthV4Account)
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        protocol.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
        protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")
    } catch (e: Exception) {
        LoggerImpl.w("[AuthV4Network] authSignInPlayer Exception: $e")
    }

    val signInPlayerResponse = protocol.request()
    var resultAPI = AuthV4Network.toResultAPI(signInPlayerResponse.response)

    var refreshToken: String? = null

    if (signInPlayerResponse.response.isSuccess) {
        try {
            // The provider maps are replaced only when data is present; with null data, playerInfo
            // keeps its previous maps.
            signInPlayerResponse.response.data?.let { providerInfoData ->
                playerInfo.providerInfoData = HashMap()
                playerInfo.customProviderInfoData = HashMap()
                for (j in 0 until providerInfoData.length()) {
                    try {
                        val jsonObj = providerInfoData.getJSONObject(j)
                        val playerId = jsonObj.getLong("player_id")
                        val idpUserId = jsonObj.getString("idp_user_id")
                        val idpId = jsonObj.getString("idp_id")
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)

                        // An entry is kept only if it belongs to this player, is neither guest nor
                        // auto, and has a user id that is non-blank and not "-1". Known types are
                        // keyed by type and unknown ids by the raw id string, and a later
                        // duplicate overwrites an earlier one.
                        if (playerInfo.playerId == playerId
                            && providerType != AuthV4.ProviderType.GUEST
                            && providerType != AuthV4.ProviderType.AUTO
                        ) {
                            if (!idpUserId.isNullOrBlank() && "-1" != idpUserId) {
                                if (providerType != null) {
                                    playerInfo.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                                } else {
                                    if (idpId.isNotBlank())
                                        playerInfo.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.wL("invalid provider info. : ${providerInfoData.toString(4)}error: ${e.message}")
                        LoggerImpl.wR("invalid provider info.error: ${e.message}")
                    }
                }
            }

            val authorizationCode = signInPlayerResponse.response.authorizationCode

            val oauthTokenResponse = AuthV4Network.oauthToken(authorizationCode, codeVerifier)

            val oauthResultAPI = AuthV4Network.toResultAPI(oauthTokenResponse)

            // If the token step fails, its result replaces the successful sign-in result and
            // accessToken is left unchanged.
            if (oauthResultAPI.isSuccess) {
                playerInfo.accessToken = oauthTokenResponse.accessToken
                refreshToken = oauthTokenResponse.refreshToken
            } else {
                LoggerImpl.w("[AuthV4Network] signInPlayer - oauth/token failed: $resultAPI")
                resultAPI = oauthResultAPI
            }
        } catch (e: Exception) {
            val errorMessage = "ResponseAuthSignInPlayer Exception: $e\n$protocol"
            LoggerImpl.wL(errorMessage)
            LoggerImpl.wR("ResponseAuthSignInPlayer Exception: $e")
            resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data: $errorMessage")
        }
    }

    // Called on success and on failure alike, so callers always receive the raw response along
    // with resultAPI.
    callback(resultAPI, signInPlayerResponse, playerInfo, refreshToken)
}
