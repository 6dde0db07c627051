package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.AuthV4StorePlayerIdListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {
	/**
	 * Listener callbacks are posted through this handler so they run on the main thread.
	 */
	internal val mainLooperHandler = Handler(Looper.getMainLooper())

	internal var recentIdentity: IdentityVerification.Identity? = null
	/**
	 * Cleared before signOut on error -9 and on the offline path.
	 */
	internal var isInProgressSign = false
	
	internal var isAutoSignIn = false

	private fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener?) {
		AuthV4ProviderHive.getMembershipSession()?.let { membershipSession ->
			HiveGraph.addDefaultData("peppermint", membershipSession)
		}

		val intent = Intent()
		intent.putExtra("hive_ui_clear_background", true)
		HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ShowMyInquiryCallback(fApiName, listener))
	}

	private fun internalShowProfile(
		fApiName: String,
		activity: Activity,
		playerInfo: PlayerInfo,
		targetPlayerId: Long,
		listener: AuthV4ShowProfileListener
	) {
		val did = HiveLifecycle.getDid()
		val hiveUserId = playerInfo.providerInfoData[ProviderType.HIVE]?.providerUserId
		val userToken = AuthV4ProviderHive.getUserToken()

		val postData = JSONObject()
		try {
			postData.put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
			postData.put(HiveKeys.KEY_did, did)
			postData.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
			postData.put(HiveKeys.KEY_os_version, Android.getOSVersion())
			postData.put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode().toString())
			postData.put(HiveKeys.KEY_os, Platform.getPlatform())
			postData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
			postData.put(HiveKeys.KEY_country, Android.getCountry())
			postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
			postData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
			postData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
			postData.put(HiveKeys.KEY_user_id, hiveUserId)
			postData.put(HiveKeys.KEY_session_key, userToken)
			postData.put(HiveKeys.KEY_is_ingame, "Y")
			postData.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
		} catch (e: Exception) {
			val message = "[showProfile] invalid post data. $e"
			LoggerImpl.w(AuthV4.TAG, message)

			val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message)
			mainLooperHandler.post {
				LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
				listener.onAuthV4ShowProfile(result)
			}
			return
		}

		val postDataString = postData.toString()
		val intent = Intent()
		intent.putExtra("hive_ui_clear_background", true)
		HiveUiActivity.launch(
			activity,
			intent,
			ShowProfileCallback(targetPlayerId, postDataString, playerInfo, fApiName, listener)
		)
	}
	
	internal fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4SignInListener) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInGuest")

		AuthV4Network.signIn(recaptchaToken) { res, response, playerInfo, token ->
			if (res.isSuccess && null != playerInfo) {
				AuthV4Account.writePlayerInfo(playerInfo)
				if (null != token) AuthV4Account.writeToken(playerInfo.accessToken, token)
				
				val result = ResultAPI()
				onSignInFinish(result, playerInfo, fApiName, listener)
			} else {
				// Error code -12 shows the blacklist dialog. Code -9 clears the in-progress flag
				// and signs out, with the callback holding res. Any other failure resets in-memory
				// account data before finishing.
				if (res.errorCode == -12) {
					// 블랙리스트 유저용 다이얼로그 출력
					AuthV4Network.showBlacklistDialog(response.response, res, GuestBlacklistCallback(fApiName, res, playerInfo, listener))
				}else if (res.errorCode == -9) {
					isInProgressSign = false
					signOut(GuestSignOutCallback(listener, res))
				}else {
					AuthV4Account.memoryReset()
					onSignInFinish(res, playerInfo, fApiName, listener)
				}
			}
		}
	}

	internal fun internalSignInPlayer(playerInfo: PlayerInfo?, fApiName: String, reSignIn:Boolean=false, listener: AuthV4SignInListener) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInPlayer")

		// Without saved player info, sign-in ends at once with AuthV4InvalidSavedPlayerInfo.
		if (null == playerInfo) {
			val result = ResultAPI(
				-1,
				ResultAPI.Code.AuthV4InvalidSavedPlayerInfo,
				"invalid param (not exist saved player info."
			)
			onSignInFinish(result, null, fApiName, listener)
			return
		}

		// check offline-mode
		val prevOffline = AuthV4Account.readOfflineSignInFinish()
		// The offline path needs three things: no network, offline mode configured, and a stored
		// offline marker equal to this player's id. When all hold, the server is skipped and
		// success is reported from the saved token.
		if (!HiveLifecycle.getNetworkAvailable() &&
			Configuration.isOfflineMode() &&
			prevOffline == playerInfo.playerId.toString()
		) {
			LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Activate Offline Mode.")

			AuthV4Account.writePlayerInfo(playerInfo)
			AuthV4Account.loadToken()
			isInProgressSign = false
			isAutoSignIn = true
			recentIdentity = null
		
			val result = ResultAPI()
			val hiveAccount = AuthV4Account.toHiveAccount()
			HiveLifecycle.onSignIn(hiveAccount)
			mainLooperHandler.post {
				LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
				listener.onAuthV4SignIn(result, playerInfo)
			}
			return
		}
		// Clearing the marker before the online attempt means a later offline sign-in cannot match
		// this player until the marker is written again.
		AuthV4Account.writeOfflineSignInFinish("")

        AuthV4Network.signInPlayer(playerInfo) { res, response, newPlayerInfo, newToken ->
			if (res.isSuccess) {
				// isNewUser is forced to false only on a normal sign-in. A re-sign-in keeps the
				// server's value.
				if(!reSignIn) newPlayerInfo.isNewUser = false
				AuthV4Account.writePlayerInfo(newPlayerInfo)
				if (null != newToken) AuthV4Account.writeToken(newPlayerInfo.accessToken, newToken)
				
				val account = AuthV4Account.getPlayerInfo()
				if (null != account) {
                    // getInstance is called here only for its side effect on each linked provider
                    // type; the returned adapter is not used.
                    for( providerType in account.providerInfoData.keys){
                        AuthV4ProviderAdapter.getInstance(providerType)
                    }
				}
				
				onSignInFinish(res, playerInfo, fApiName, listener)
			} else {
				// 블랙리스트 유저용 다이얼로그 출력
				if (res.errorCode == -12) {
					AuthV4Network.showBlacklistDialog(response.response, res, PlayerBlacklistCallback(fApiName, listener))
				}else if (res.errorCode == -9) {
					isInProgressSign = false
					signOut(PlayerSignOutCallback(listener, res))
				}else {
					AuthV4Account.memoryReset()
					onSignInFinish(res, null, fApiName, listener)
				}
			}
		}
	}

	internal fun internalSignInProvider(
		provider: AuthV4ProviderAdapter,
		linkPlayerId: String?,
		fApiName: String,
		listener: AuthV4SignInListener
	) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")

		AuthV4Network.signInIdp(provider, linkPlayerId) { res, response, playerInfo, token ->
			if (res.isSuccess && null != playerInfo) {
				// success
				AuthV4Account.writePlayerInfo(playerInfo)
				if (null != token) AuthV4Account.writeToken(playerInfo.accessToken, token)
				// onSignInFinish runs only from the upload callback, so the listener hears back
				// after the profile upload ends.
				uploadProfile(playerInfo, provider) { onSignInFinish(res, playerInfo, fApiName, listener) }
			} else {
				// 블랙리스트 유저용 다이얼로그 출력
				if (res.errorCode == -12) {
					// The provider session is logged out before the blacklist dialog, so the
					// provider sign-in does not stay active.
					provider.logout(ProviderLogoutCallback())
					AuthV4Network.showBlacklistDialog(response.response, res, ProviderBlacklistCallback(playerInfo, fApiName, listener))
				}else if (res.errorCode == -9) {
					isInProgressSign = false
					signOut(ProviderSignOutCallback(listener, res))
				}else {
					onSignInFinish(res, playerInfo, fApiName, listener)
				}
			}
		}
	}

	private fun internalSignOut(fApiName: String, listener: AuthV4SignOutListener) {
		// Local player info, token and offline marker are removed before provider logouts start,
		// so they are gone even if a provider logout fails.
		AuthV4Account.removePlayerInfo()
		AuthV4Account.removeToken()

		AuthV4Account.writeOfflineSignInFinish("")

		AuthV4ProviderAdapter.allLogout(SignOutCallback(fApiName, listener))
	}

	/**
	 * Suspends until SignOutAwaitCallback resumes the continuation with an Int.
	 */
	private suspend fun internalSignOutAwait(): Int = suspendCancellableCoroutine { cont ->
		internalSignOut("internalSignOutAwait", SignOutAwaitCallback(cont))
	}

	private fun internalStorePlayerId(api: ResultAPI, fApiName: String, listener: AuthV4StorePlayerIdListener?) {
		LoggerImpl.i(AuthV4.TAG, "internalStorePlayerId - \nresult: $api")

		// The callback log is written even when listener is null.
		mainLooperHandler.post {
			LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
			listener?.onAuthV4StorePlayerId(api)
		}
	}

	internal fun isRecaptchaEnable(): Boolean {
		Configuration.getMetaData()?.let{
			try {
				// optString returns "" for a missing key, so a missing flag counts as disabled. At
				// least one list entry must be type "v3_app" with its own flag "1". Any parse
				// error is logged and the result is false.
				if (it.optString("is_recaptcha") != "1") return@let
				it.optJSONArray("recaptcha_info_list")?.let { array ->
					for (i in 0 until array.length()) {
						val item = array.optJSONObject(i) ?: continue
						if (item.optString("recaptcha_type") != "v3_app" || item.optString("is_recaptcha") != "1" ) continue
						LoggerImpl.d(AuthV4.TAG, "isRecaptchaEnable: ${true}")
						return true
					}
				}
			}catch (t: Throwable) {
				LoggerImpl.w(AuthV4.TAG, "isRecaptchaEnable exception: $t")
			}
		}
		LoggerImpl.d(AuthV4.TAG, "isRecaptchaEnable: ${false}")
		return false
	}
	
	internal fun onAgreementFail(resultAPI: ResultAPI) {
		LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
		// When agreement is decided per account, this failure does not fail setup.
		if (!ConfigurationImpl.isAgreementDetermineBaseAccount())
			onSetupFail(resultAPI)
	}

	private fun onAgreementFinish(agreement: JSONArray, continuation: CancellableContinuation<Boolean>) {
		LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")
		HiveLifecycle.onAgreement()

		val myCountry = ConfigurationImpl.getHiveCountry()
		var scheme: String? = null
		// The first "terms" entry whose country matches the Hive country wins. Later matches are
		// ignored.
		for (i in 0 until agreement.length()) {
			val list = agreement.optJSONObject(i) ?: continue
			if (list.optString("type") == "terms" && list.optString("country") == myCountry) {
				scheme = list.optString("scheme")
				break
			}
		}

		if (!scheme.isNullOrBlank()) {
			try {
				val uri = Uri.parse(scheme)

				val param = uri.getQueryParameter("agreement")
					?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")
				// The 'agreement' parameter is Base64-encoded JSON holding "item" with "age_gate_u13" and "privacy_list".
				val param_decode = StringUtil.toBase64Decode(param.toByteArray(), Base64.CRLF)?.toString(Charset.forName("utf-8"))
				param_decode ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")

				val param_json = JSONObject(param_decode)
				LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme ($myCountry) ] : \n${param_json.toString(4)}\n")
				LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme ($myCountry) ]" )

				val item = param_json.optJSONObject("item")
				// This only ever sets the age gate to true. It is never cleared here.
				if (item != null && item.optInt("age_gate_u13") == 1) {
					ConfigurationImpl.setAgeGateU13(true)
				}

				item?.optJSONObject("privacy_list")?.let { privacy_list ->

					with(Android) {
						// Any key missing from privacy_list is stored as false.
						hwIds.put("androidId", privacy_list.optBoolean("androidId", false))
						hwIds.put("imei", privacy_list.optBoolean("imei", false))
						hwIds.put("advertisingId", privacy_list.optBoolean("advertisingId", false))
						hwIds.put("isLimitAdTracking", privacy_list.optBoolean("isLimitAdTracking", false))
						hwIds.put("vendorId", privacy_list.optBoolean("vendorId", false))
						hwIds.put("deviceToken", privacy_list.optBoolean("deviceToken", false))
						hwIds.put("deviceModel", privacy_list.optBoolean("deviceModel", false))
						hwIds.put("mdn", privacy_list.optBoolean("mdn", false))
						hwIds.put("mcc", privacy_list.optBoolean("mcc", false))
						hwIds.put("mnc", privacy_list.optBoolean("mnc", false))

						LoggerImpl.dL(AuthV4.TAG, "Setup. save privacy list : \n$hwIds")
						LoggerImpl.dR(AuthV4.TAG, "Setup. save privacy list")
					}

				} //privacy_list

			}catch (e:Exception) {
				LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]\n" +
						"    Target Scheme : $scheme\n" +
						"    $e\n"
				)
			}
		}

		// This runs whether or not the scheme parsed, so setup always continues with true. The
		// isActive check avoids resuming a continuation that was already resumed or cancelled.
		if (continuation.isActive) continuation.resume(true)
	}
}
