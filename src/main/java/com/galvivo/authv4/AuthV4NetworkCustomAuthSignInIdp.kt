/*
 * Signs in with a custom auth key in two network steps. The first is a CustomAuthSignInIdp request
 * carrying device and app fields, the stored agreement list and an S256 code challenge. The second
 * is a token exchange that sends the returned authorization code with the matching code verifier.
 * From the first response it builds a PlayerInfo with the player id, the Authorization header
 * token, the device id, the new-user flag and the linked provider entries. The callback gets the
 * result, the raw response, that PlayerInfo, the refresh token and the idp id.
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
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun customAuthSignInIdp(
    authKey: String,
    player: String,
    callback: (result: ResultAPI, response: CustomAuthSignInIdp, playerInfo: AuthV4.PlayerInfo?, refreshToken: String?, idp: String?) -> Unit
) {
    // Assigned once inside apply, whose in-place call contract lets a val be set there. It is read
    // later for the token exchange.
    val codeVerifier: String
    val response = Protocol { CustomAuthSignInIdp::class.java.getDeclaredConstructor().newInstance() }.apply {
        val did = HiveLifecycle.getDid()
        val agreedDataStr = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        // A blank or unparseable stored value becomes null. It is then sent as JSONObject.NULL, so
        // the agreement key is still present.
        var agreedData: JSONArray? = try {
            if (agreedDataStr.isNullOrBlank()) null else JSONArray(agreedDataStr)
        } catch (cause: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $cause")
            null
        }

        // A new verifier is made for each call. Only its challenge is sent now; the verifier
        // itself is sent only in the token exchange.
        codeVerifier = Crypto.generateCodeVerifier()
        val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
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
            setParam(HiveKeys.KEY_custom_auth_key, authKey)
            setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
            setParam(HiveKeys.KEY_player, player)
            setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
            setParam(HiveKeys.KEY_code_challenge, codeChallenge)
            setParam(HiveKeys.KEY_code_challenge_method, "S256")
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthSignIn Exception: $e")
        }
    }.request()

    var refreshToken: String? = null
    var resultAPI: ResultAPI = AuthV4Network.toResultAPI(response.response)
    var signedInPlayerInfo: AuthV4.PlayerInfo? = null
    var idp: String? = null
    // A failed response ends here with the mapped result and null player, refresh token and idp.
    if (!response.response.isSuccess) {
        callback(resultAPI, response, null, refreshToken, idp)
        return
    }

    try {
        // Null data throws, and the catch below turns that into AuthV4InvalidResponseData.
        signedInPlayerInfo = (response.response.data ?: throw Exception("player id is empty")).run {
            val playerInfo = AuthV4.PlayerInfo()
            playerInfo.playerId = this.getLong("player_id")
            playerInfo.playerToken = response.response.header.get("Authorization")
                ?: throw Exception("player token is empty")
            // A missing device id is stored as an empty string. A missing is_new_user flag reads
            // as false through optBoolean.
            playerInfo.did = HiveLifecycle.getDid() ?: ""
            playerInfo.isNewUser = response.response.data?.optBoolean("is_new_user") ?: false

            val idpUid = response.response.data?.getString("idp_user_id")
                ?: throw Exception("invalid provider user id.")
            // idp is kept in the outer variable, so the callback still gets it when a later step
            // fails.
            idp = response.response.data?.getString("idp_id")
            if (idp == null) {
                throw Exception("invalid provider type.")
            } else {
                // Unlike the list loop below, an unknown id is stored in the custom map even when
                // it is blank.
                val idpType = AuthV4.ProviderType.getProviderType(idp!!)
                if (idpType != null) {
                    playerInfo.providerInfoData[idpType] =
                        AuthV4.ProviderInfo(idpType, idpUid)
                } else {
                    playerInfo.customProviderInfoData[idp!!] =
                        AuthV4.ProviderInfo(idp!!, idpUid)
                }
            }

            // Each list entry is guarded on its own, so a malformed entry is logged and skipped.
            // Guest and auto providers are left out, as are blank or "-1" user ids. An entry can
            // overwrite the primary provider entry of the same type.
            response.response.list?.let { list ->
                for (i in 0 until list.length()) {
                    try {
                        val item = list.getJSONObject(i)

                        val uid = item.getString("idp_user_id")
                        val idpId = item.getString("idp_id")
                        val idpType = AuthV4.ProviderType.getProviderType(idpId)

                        if (idpType == AuthV4.ProviderType.GUEST || idpType == AuthV4.ProviderType.AUTO) {
                            continue
                        }

                        if (uid.isBlank() || "-1" == uid) {
                            continue
                        }

                        if (idpType != null) {
                            playerInfo.providerInfoData[idpType] = AuthV4.ProviderInfo(idpType, uid)
                        } else if (idpId.isNotBlank()) {
                            playerInfo.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, uid)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : ${list.toString(4)}")
                    }
                }
            }

            // The exchange runs inside run, so its exceptions also reach the catch below. On
            // success, the access token is put on the player and the refresh token goes to the
            // outer variable. On failure, the result is replaced with the token result and the
            // player is null.
            val oauthResponse = AuthV4Network.oauthToken(response.response.authorizationCode, codeVerifier)
            val oauthResult = AuthV4Network.toResultAPI(oauthResponse)
            if (oauthResult.isSuccess) {
                playerInfo.accessToken = oauthResponse.accessToken
                refreshToken = oauthResponse.refreshToken
                playerInfo
            } else {
                LoggerImpl.w("[AuthV4Network] signInIdp - oauth/token failed: $resultAPI")
                resultAPI = oauthResult
                null // error 상황에서 null 을 응답해줘야 한다.
            }
        }
    } catch (cause: Exception) {
        val message = "ResponseCustomAuthSignIn Exception: $cause\n$response"
        LoggerImpl.w(message)
        signedInPlayerInfo = null
        // Any exception above yields code -8 with the exception and the response in the message.
        resultAPI = ResultAPI(
            -8,
            ResultAPI.Code.AuthV4InvalidResponseData,
            "invalid player data. $message"
        )
    }
    callback(resultAPI, response, signedInPlayerInfo, refreshToken, idp)
}
