/*
 * Runs the AuthV4 sign-in request, then exchanges its authorization code for OAuth tokens using
 * PKCE, and reports the outcome through one callback. It gathers app, device, language and
 * agreement parameters, sends SignIn, and on success reads the player id and Authorization header
 * into a PlayerInfo. The code verifier generated before the request is kept local and sent only to
 * oauthToken. Each path that returns calls the callback once. Player info and a refresh token are
 * passed only when both calls succeed.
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
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun signIn(
	recaptchaToken: String?,
	callback: ((resultApi: ResultAPI, response: SignIn, playerInfo: AuthV4.PlayerInfo?, refreshToken: String?) -> Unit)
) {
	val protocol = Protocol(AuthV4NetworkSignInInvoke)
	val did = HiveLifecycle.getDid()

	// 법무 약관 Json 구성
	val agreementAgreedDataString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
	// A missing or blank stored value gives null, and malformed JSON is logged and also gives
	// null; null is sent below as JSONObject.NULL.
	val agreedDataJson: JSONArray? =
		if (agreementAgreedDataString != null) {
			try {
				if (agreementAgreedDataString.isBlank()) {
					null
				} else {
					JSONArray(agreementAgreedDataString)
				}
			} catch (e: Exception) {
				LoggerImpl.w("agreed data parse exception: $e")
				null
			}
		} else {
			null
		}

	// generate code_challenge for PKCE
	val codeVerifier = Crypto.generateCodeVerifier()
	// Only this derived challenge, with method S256, goes out with sign-in; the verifier must
	// match it at the token exchange.
	val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

	// compose parameter
	try {
		// An exception while setting parameters is only logged, so the request still goes out with
		// whatever was set before the failure.
		protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
		protocol.setParam(HiveKeys.KEY_did, did)
		protocol.setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
		protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
		protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
		protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
		protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
		protocol.setParam(HiveKeys.KEY_country, Android.country)
		protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
		protocol.setParam(HiveKeys.KEY_agreement, agreedDataJson?:JSONObject.NULL)
		protocol.setParam(HiveKeys.KEY_recaptcha_token, recaptchaToken)
		protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
		// pkce parameter
		protocol.setParam(HiveKeys.KEY_code_challenge, codeChallenge)
		protocol.setParam(HiveKeys.KEY_code_challenge_method, "S256")

	} catch (e: java.lang.Exception) {
		LoggerImpl.w("[AuthV4Network] agreement Exception: $e")
	}

	// request
	val response = protocol.request() as SignIn
	// Converted before the success check so an error callback carries the server's result.
	var resultApi = AuthV4Network.toResultAPI(response.response)

	// check error
	if (!response.response.isSuccess) {
		callback(resultApi, response, null, null)
		return
	}

	// check data
	val playerInfo = AuthV4.PlayerInfo()
	// only handed to the callback once the token exchange has succeeded
	var signedInPlayerInfo: AuthV4.PlayerInfo? = null
	var refreshToken: String? = null
	// A missing player_id or Authorization header throws here and becomes an
	// AuthV4InvalidResponseData result in the catch below.
	try {
		// player id
		response.response.data?.getLong("player_id")?.let { playerInfo.playerId = it } ?: throw Exception("player id is empty")
		// player token
		response.response.header["Authorization"]?.let { playerInfo.playerToken = it } ?: throw Exception("player token is empty")
		// did
		playerInfo.did = HiveLifecycle.getDid()?: ""
		// new user
		playerInfo.isNewUser = response.response.data?.optBoolean("is_new_user")?: false

		// exchange the authorization code and PKCE code_verifier for tokens
		val oauthTokenResponse = AuthV4Network.oauthToken(response.response.authorizationCode, codeVerifier)
		val oauthResultApi = AuthV4Network.toResultAPI(oauthTokenResponse)
		// On token failure the callback still receives the sign-in response, but with the oauth
		// result and null player info and refresh token.
		if (oauthResultApi.isSuccess) {
			// access token
			playerInfo.accessToken = oauthTokenResponse.accessToken
			// refresh token
			refreshToken = oauthTokenResponse.refreshToken
			signedInPlayerInfo = playerInfo
		} else {
			LoggerImpl.w("[AuthV4Network] signIn - oauth/token failed: $resultApi")
			resultApi = oauthResultApi
		}

	} catch (e: Exception) {
		val message = "ResponseAuthSignIn Exception: $e\n$response"
		LoggerImpl.wL(message)
		LoggerImpl.wR("ResponseAuthSignIn Exception: $e")
		// Replaces any earlier result, and the callback gets no player info.
		resultApi = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $message")
		callback(resultApi, response, null, null)
		return
	}

	// send callback
	callback(resultApi, response, signedInPlayerInfo, refreshToken)
}
