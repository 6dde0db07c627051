/*
 * Builds and sends the server requests behind sign-in, provider linking, sign-out, provision
 * checks (integration, metadata, maintenance, blocked country, agreements, download) and profile
 * calls, and turns each server answer into a ResultAPI. The request methods fill a Protocol<T>
 * with app and device fields; player-scoped calls also send the player token as the Authorization
 * header and pass AuthV4Account to setOauthToken. Then they either wait for request() inside an IO
 * coroutine or suspend function, or hand a lambda to request { }. Most answers go through the
 * private toResultAPI, which picks a case from the server code's thousands group. connect,
 * signInIdp, customAuthConnect and customAuthSignInIdp parse a conflicting player out of the
 * response when the server reports one. Shared state is the in-memory notice map plus Property
 * keys for stored agreements, cached integration data and cached metadata.
 */
package com.galvivo.authv4

import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Result
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.AuthIdp
import com.galvivo.protocol.authv4.AuthIdpToken
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.IsGamerId
import com.galvivo.protocol.authv4.OauthToken
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.membership.Membership
import com.galvivo.protocol.profileapi.GetPlayer
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.profileapi.UploadFile
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AddSetInfo
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetBlockedCountry
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.protocol.provision.NoticePopupSettleBill
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal object AuthV4Network {
    // Notice types 1..4 that have already been reported successfully
    val noticePopupSettleBillReqResult: MutableMap<Int, Boolean> = mutableMapOf(
        1 to false,
        2 to false,
        3 to false,
        4 to false
    )

    /**
     * Dispatcher for the coroutines launched by connect, signInIdp, customAuthSignInIdp, signIn
     * and the callback form of Provision.getMetadataInitInteraction; signInPlayer names
     * Dispatchers.IO directly, which is the same dispatcher.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Links the provider account held by the adapter to the signed-in player on the server. The
     * work runs in a coroutine, so the method returns at once and the callback fires later. Along
     * with the mapped result and the raw Connect response, the callback gets the player that
     * already owns the provider account when the server reports a conflict, and null in every
     * other case.
     */
    internal fun connect(
        playerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (result: ResultAPI, connected: Connect, conflictPlayer: AuthV4.PlayerInfo?) -> Unit
    ) {
        // Each call builds a new CoroutineScope with no parent job, so nothing cancels the request
        // when the caller goes away, and the callback runs on an IO worker thread rather than the
        // main thread.
        CoroutineScope(ioDispatcher).launch {
            val request = Protocol<Connect>()
            val did = HiveLifecycle.getDid()

            // A throw from any setter is only logged; the request still goes out with the
            // parameters set before the throw, and the server's answer decides the result.
            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
                    setParam(HiveKeys.KEY_idp_user_id, provider.userId)
                    setParam(HiveKeys.KEY_idp_token, provider.userToken)
                    setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
                    setParam(HiveKeys.KEY_country, ConfigurationImpl.hiveCountry)
                    // The Authorization header carries the token the caller's PlayerInfo holds,
                    // and AuthV4Account goes to setOauthToken, as in the other player-scoped
                    // requests in this object.
                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signIn Exception: $e")
            }
            // request() hands back the completed Connect response; toResultAPI then maps its
            // transport result and server code, and a server code of 1002 becomes
            // AuthV4ConflictPlayer.
            val response: Connect = request.request()
            val resultAPI = response.response.toResultAPI()

            var newPlayerInfo: AuthV4.PlayerInfo? = null
            // Only a conflict carries a player in the data: the one that already owns this
            // provider account. Example: data {"player_id":42,"idp_id":"X","idp_user_id":"u1"}
            // yields a PlayerInfo with playerId 42 and one provider entry for u1. When data is
            // null, the conflict result goes on with a null player.
            if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                try {
                    val data = response.response.data
                    if (data != null) {
                        val info = AuthV4.PlayerInfo()

                        // getLong and getString throw JSONException when a key is missing or can't
                        // be converted, which sends control to the catch below before
                        // newPlayerInfo is assigned.
                        val playerId: Long = data.getLong(HiveKeys.KEY_player_id.value)
                        val idpId = data.getString(HiveKeys.KEY_idp_id.value)
                        val idpUserId = data.getString(HiveKeys.KEY_idp_user_id.value)
                        info.playerId = playerId
                        // A provider name that ProviderType knows goes into providerInfoData keyed
                        // by the enum; an unknown non-blank name goes into customProviderInfoData
                        // keyed by the raw string; a blank name leaves both maps empty while
                        // playerId is still set.
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        newPlayerInfo = info
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseAuthV4Connect Exception: $e\n${response.response}"
                    LoggerImpl.w(errorMessage)
                    LoggerImpl.wR("ResponseAuthV4Connect Exception: $e")
                    // return@launch ends the coroutine right after this callback, so the closing
                    // callback never fires a second time. The player argument is still null here,
                    // because it is assigned only after every field has parsed.
                    return@launch callback(
                        ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $errorMessage"),
                        response,
                        newPlayerInfo
                    )
                }
            }
            // Every result other than a conflict, success or failure, arrives here with a null
            // conflict player.
            callback(resultAPI, response, newPlayerInfo)
        }
    }

    /**
     * Tells the server which player keeps the provider account after a conflict. It sends the
     * current player's id at top level and the conflicting player's id in a nested player object,
     * using the callback form of request instead of a coroutine. The third callback argument is
     * always the playerInfo passed in, not anything read from the response, so callers get back
     * the same object they gave.
     */
    internal fun selectIdp(
        playerInfo: AuthV4.PlayerInfo,
        conflictPlayer: AuthV4.PlayerInfo,
        providerInfo: AuthV4.ProviderInfo,
        callback: (result: ResultAPI, selectIdp: SelectIdp, newPlayerInfo: AuthV4.PlayerInfo) -> Unit
    ) {

        val request = Protocol<SelectIdp>()
        val did = HiveLifecycle.getDid()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
                setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                // put here is the core extension that takes a HiveKeys key; the nested object
                // repeats the provider name and provider user id next to conflictPlayer's id.
                setParam(
                    HiveKeys.KEY_player,
                    JSONObject().also {
                        it.put(HiveKeys.KEY_player_id, conflictPlayer.playerId)
                        it.put(HiveKeys.KEY_idp_id, providerInfo.providerName)
                        it.put(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
                    }
                )
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] selectIdp Exception: $e")
        }
        // The lambda receives the completed SelectIdp; the thread it runs on depends on
        // Protocol.request.
        request.request { response ->
            val resultAPI = response.response.toResultAPI()

            callback(resultAPI, response, playerInfo)
        }
    }

    /**
     * Signs in with the adapter's provider credentials and no player token, sending the caller's
     * player string as it is. It follows connect's coroutine pattern, and on a conflict it also
     * returns the custom_auth_key read from the response data.
     */
    internal fun signInIdp(
        provider: AuthV4ProviderAdapter,
        player: String,
        callback: (result: ResultAPI, signin: SignInIdp, playerInfo: AuthV4.PlayerInfo?, conflictCustomAuthKey: String?) -> Unit
    ) {
        CoroutineScope(ioDispatcher).launch {
            val request = Protocol<SignInIdp>()
            val did = HiveLifecycle.getDid()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
                    setParam(HiveKeys.KEY_idp_user_id, provider.userId)
                    setParam(HiveKeys.KEY_idp_token, provider.userToken)
                    setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
                    setParam(HiveKeys.KEY_player, player)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
            }
            val response = request.request()
            val resultAPI: ResultAPI = response.response.toResultAPI()
            var newPlayerInfo: AuthV4.PlayerInfo? = null
            var customAuthKey: String? = null
            // On a conflict, custom_auth_key is read first. If it is missing, the throw leaves
            // both the key and the player null in the failure callback. If the key parses but
            // player_id is missing, the failure callback carries the key with a null player.
            if (resultAPI.getCode() == ResultAPI.Code.AuthV4ConflictPlayer) {
                try {
                    val data = response.response.data

                    if (data != null) {
                        val info = AuthV4.PlayerInfo()

                        customAuthKey = data.getString(HiveKeys.KEY_custom_auth_key.value)
                        val playerId: Long = data.getLong(HiveKeys.KEY_player_id.value)
                        val idpId = data.getString(HiveKeys.KEY_idp_id.value)
                        val idpUserId = data.getString(HiveKeys.KEY_idp_user_id.value)
                        info.playerId = playerId
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        newPlayerInfo = info
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseSignInIdp Exception: $e\n$response"
                    LoggerImpl.w(errorMessage)
                    LoggerImpl.wR("ResponseSignInIdp Exception: $e")
                    return@launch callback(
                        ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $errorMessage"),
                        response, newPlayerInfo, customAuthKey
                    )
                }
            }

            callback(resultAPI, response, newPlayerInfo, customAuthKey)
        }
    }

    /**
     * Links a custom auth key to the signed-in player, using the callback form of request and
     * sending hive_country instead of country. On a conflict it parses the same fields as
     * signInIdp, by literal JSON names. A parse failure does not return early, so the single
     * closing callback carries the failure result.
     */
    internal fun customAuthConnect(
        playerInfo: AuthV4.PlayerInfo,
        authKey: String,
        callback: (result: ResultAPI, connected: CustomAuthConnect, newPlayerInfo: AuthV4.PlayerInfo?, customAuthKey: String?) -> Unit
    ) {
        val request = Protocol<CustomAuthConnect>()
        val did = HiveLifecycle.getDid()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                setParam(HiveKeys.KEY_custom_auth_key, authKey)
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthConnect Exception: $e")
        }
        request.request { response ->
            var resultAPI: ResultAPI = response.response.toResultAPI()
            var newPlayerInfo: AuthV4.PlayerInfo? = null
            var customAuthKey: String? = null
            if (resultAPI.getCode() == ResultAPI.Code.AuthV4ConflictPlayer) {
                try {
                    val data = response.response.data

                    if (data != null) {
                        val info = AuthV4.PlayerInfo()

                        // Example: data
                        // {"custom_auth_key":"k","player_id":7,"idp_user_id":"u","idp_id":"X"}
                        // gives the key "k" and player 7. If idp_id were missing, "k" is kept, the
                        // player stays null and the result becomes
                        // AuthV4ConflictPlayerHandlingFail.
                        customAuthKey = data.getString("custom_auth_key")
                        info.playerId = data.getLong("player_id")
                        val idpUserId = data.getString("idp_user_id")
                        val idpId = data.getString("idp_id")
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        newPlayerInfo = info
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseCustomAuthConnect Exception: $e\n$response"
                    LoggerImpl.w(errorMessage)
                    LoggerImpl.wR("ResponseCustomAuthConnect Exception: $e")
                    // The player is cleared and the result replaced instead of returning, so the
                    // closing callback is the only one; it reports the failure together with any
                    // custom auth key read before the throw.
                    newPlayerInfo = null
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $errorMessage")
                }
            }

            callback(resultAPI, response, newPlayerInfo, customAuthKey)
        }
    }

    /**
     * Signs in with a custom auth key, in an IO coroutine. The player token comes from the
     * Authorization response header and goes to every callback, failure or not. Conflicts are
     * parsed as in signInIdp; other answers that aren't failures may carry a custom_auth_key in
     * their data.
     */
    internal fun customAuthSignInIdp(
        authKey: String,
        player: String,
        callback: (result: ResultAPI, setAccount: CustomAuthSignInIdp, newPlayerInfo: AuthV4.PlayerInfo?, customAuthKey: String?, playerToken: String?) -> Unit
    ) {
        CoroutineScope(ioDispatcher).launch {
            val request = Protocol<CustomAuthSignInIdp>()
            val did = HiveLifecycle.getDid()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_custom_auth_key, authKey)
                    setParam(HiveKeys.KEY_player, player)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] customAuthSignInIdp Exception: $e")
            }
            val response = request.request()
            val resultAPI = response.response.toResultAPI()
            var newPlayerInfo: AuthV4.PlayerInfo? = null
            var customAuthKey: String? = null
            // The header lookup uses the exact key "Authorization"; a missing header gives null,
            // which the callback receives unchanged.
            val playerToken: String? = response.response.header["Authorization"]
            //If the error is ConflictPlayer
            if (resultAPI.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                try {
                    val data = response.response.data
                    if (data != null) {
                        val info = AuthV4.PlayerInfo()

                        customAuthKey = data.getString(HiveKeys.KEY_custom_auth_key.value)
                        val playerId: Long = data.getLong(HiveKeys.KEY_player_id.value)
                        val idpId = data.getString(HiveKeys.KEY_idp_id.value)
                        val idpUserId = data.getString(HiveKeys.KEY_idp_user_id.value)
                        info.playerId = playerId
                        val providerType = AuthV4.ProviderType.getProviderType(idpId)
                        if (providerType != null) {
                            info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, idpUserId)
                        } else if (idpId.isNotBlank()) {
                            info.customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                        }
                        newPlayerInfo = info
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseCustomAuthSignInIdp Exception: $e\n$response"
                    LoggerImpl.w(errorMessage)
                    LoggerImpl.wR("ResponseCustomAuthSignInIdp Exception: $e")
                    return@launch callback(
                        ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invalid CONFLICT_PLAYER data: $errorMessage"),
                        response, newPlayerInfo, customAuthKey, playerToken
                    )
                }
            }

            // A new player also receives a custom_auth_key; the response is then marked as successful.
            if (resultAPI.isFailure == false) {
                // getString throws when custom_auth_key is absent; the catch below then leaves the
                // key null and the result as it was.
                try {
                    response.response.data?.let { data ->
                        customAuthKey = data.getString(HiveKeys.KEY_custom_auth_key.value)
                        customAuthKey?.let {
                            // This overwrites the inner result of the response object that goes to
                            // the callback, but resultAPI was computed earlier, so the callback's
                            // first argument does not change.
                            response.response.result = Result(Result.Code.Success)
                        }
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseCustomAuthSignInIdp Exception: can't deal with data: $e\n$response"
                    LoggerImpl.w(errorMessage)
                    LoggerImpl.wR("ResponseCustomAuthSignInIdp Exception1: $e")
                    // custom_auth_key may be absent, so this is not treated as a failure.
                }
            }

            callback(resultAPI, response, newPlayerInfo, customAuthKey, playerToken)
        }
    }

    /**
     * Signs in the device, with a custom auth key when one is given, and builds the signed-in
     * player from the response. No player token or OAuth token is attached, and a null
     * customAuthKey goes to setParam as it is.
     */
    internal fun signIn(
        customAuthKey: String?,
        callback: (result: ResultAPI, signin: SignIn, playerInfo: AuthV4.PlayerInfo?, playerToken: String?) -> Unit
    ) {
        CoroutineScope(ioDispatcher).launch {
            val request = Protocol<SignIn>()
            val did = HiveLifecycle.getDid()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_custom_auth_key, customAuthKey)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signIn Exception: $e")
            }

            val response = request.request()
            val resultAPI = response.response.toResultAPI()
            val playerToken: String? = response.response.header["Authorization"]

            var playerInfo: AuthV4.PlayerInfo? = null
            // On success, data.player_id becomes playerId, the Authorization header becomes the
            // token when present, and the did falls back to "" when the lifecycle has none.
            // Example: player_id 5 with header "t" gives a player 5 holding token "t". A parse
            // throw is only logged, so the callback can get a success result with a null player.
            if (resultAPI.isSuccess) {
                try {
                    response.response.data?.let { data ->
                        val info = AuthV4.PlayerInfo()
                        info.playerId = data.getLong("player_id")
                        // When the header is absent, playerToken keeps the default value of a new
                        // PlayerInfo.
                        playerToken?.let { info.playerToken = it }
                        info.did = did ?: ""
                        playerInfo = info
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] signIn response Exception: $e")
                }
            }

            callback(resultAPI, response, playerInfo, playerToken)
        }
    }

    /**
     * Signs in a player already known to the device, using its stored token and the OAuth token.
     * Its success data is read as an array, and only the first element's player_id is used.
     */
    internal fun signInPlayer(
        playerInfo: AuthV4.PlayerInfo,
        callback: (result: ResultAPI, signin: SignInPlayer, playerInfo: AuthV4.PlayerInfo?, playerToken: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val request = Protocol<SignInPlayer>()
            val did = HiveLifecycle.getDid()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] signInPlayer Exception: $e")
            }

            val response = request.request()
            val resultAPI = response.response.toResultAPI()
            val playerToken: String? = response.response.header["Authorization"]

            var signedInPlayerInfo: AuthV4.PlayerInfo? = null
            if (resultAPI.isSuccess) {
                try {
                    response.response.data?.let { data ->
                        val info = AuthV4.PlayerInfo()
                        // getJSONObject(0) throws on an empty array, so an empty success payload
                        // logs a warning and hands the callback the success result with a null
                        // player.
                        info.playerId = data.getJSONObject(0).getLong("player_id")
                        playerToken?.let { info.playerToken = it }
                        info.did = did ?: ""
                        signedInPlayerInfo = info
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] signInPlayer response Exception: $e")
                }
            }

            callback(resultAPI, response, signedInPlayerInfo, playerToken)
        }
    }

    /**
     * Signs a player out on the server. A null player or an empty player token stops before any
     * network call: the callback gets AuthV4InvalidSession and a null SignOut, so callers must
     * handle the null. The request object is created before these checks and is dropped unsent
     * when they fail.
     */
    internal fun signOut(
        playerInfo: AuthV4.PlayerInfo?,
        callback: (result: ResultAPI, signOut: SignOut?) -> Unit
    ) {
        val request = Protocol<SignOut>()
        val did = HiveLifecycle.getDid()

        // Both checks return through the callback, so nothing below runs for an invalid session.
        if (playerInfo == null) {
            LoggerImpl.d("[AuthV4Network] signOut, playerInfo is null")

            return callback(
                ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerInfo is null"),
                null
            )
        }

        if (playerInfo.playerToken.isEmpty()) {
            LoggerImpl.d("[AuthV4Network] signOut, playerToken is empty")

            return callback(
                ResultAPI(-9, ResultAPI.Code.AuthV4InvalidSession, "playerToken is empty"),
                null
            )
        }

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] signOut Exception: $e")
        }
        request.request { response ->
            val resultAPI: ResultAPI = response.response.toResultAPI()

            callback(resultAPI, response)
        }
    }
    /**
     * Unlinks one provider account from the player, sending the provider name, user id and app id
     * from the ProviderInfo together with the player's token.
     */
    internal fun disconnect(
        playerInfo: AuthV4.PlayerInfo,
        providerInfo: AuthV4.ProviderInfo,
        callback: (result: ResultAPI, disconnect: Disconnect) -> Unit
    ) {
        val request = Protocol<Disconnect>()
        val did = HiveLifecycle.getDid()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
                setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                setParam(HiveKeys.KEY_idp_appid, providerInfo.providerAppId)
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] disconnect Exception: $e")
        }
        request.request { response ->
            val resultAPI: ResultAPI = response.response.toResultAPI()

            callback(resultAPI, response)
        }
    }

    /**
     * Looks up which players own the given provider user ids; providerUserIds goes out as one
     * string value exactly as passed. The callback always gets a map, empty unless the server
     * answered with success and at least one entry parsed.
     */
    internal fun getIdpUid(
        playerInfo: AuthV4.PlayerInfo,
        providerType: AuthV4.ProviderType,
        providerUserIds: String,
        callback: (result: ResultAPI, getIdpUid: GetIdpUid, mapIdpFromProviderUid: HashMap<String, Long>) -> Unit
    ) {
        val request = Protocol<GetIdpUid>()
        val did = HiveLifecycle.getDid()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                setParam(HiveKeys.KEY_idp_id, providerType.value)
                setParam(HiveKeys.KEY_idp_user_id, providerUserIds)
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getIdpUid Exception: $e")
        }
        request.request { response ->
            var resultAPI: ResultAPI = response.response.toResultAPI()

            val mapIdpFromProviderUid = HashMap<String, Long>()

            if (resultAPI.isSuccess) {
                try {
                    LoggerImpl.d("ResponseProviderFriendsList  Enter isSuccess")

                    // Each array entry is parsed alone, so a bad entry is logged and skipped while
                    // the rest still go into the map. Example:
                    // [{"idp_user_id":"a","player_id":1},{"idp_user_id":"b"}] yields {a=1}. A
                    // repeated idp_user_id keeps the last player_id seen. Null data only logs.
                    response.response.data?.let {
                        for (i in 0 until it.length()) {
                            try {
                                val userData: JSONObject = it.getJSONObject(i)
                                LoggerImpl.dL(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : $userData")
                                mapIdpFromProviderUid[userData.getString("idp_user_id")] = userData.getLong("player_id")
                            } catch (e: Exception) {
                                LoggerImpl.wL(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : $it")
                                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                            }
                        }
                    } ?: LoggerImpl.w("ResponseProviderFriendsList  data NULL ......")
                } catch (e: Exception) {
                    // Reached only for throws outside the per-entry catch; the result turns into
                    // AuthV4InvalidResponseData, but entries already added stay in the map the
                    // callback receives.
                    val errorMessage = "ResponseProviderFriendsList Exception: $e\n${response.response}"
                    LoggerImpl.wL(errorMessage)
                    LoggerImpl.wR(tag = null, "ResponseProviderFriendsList Exception: $e")

                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid ProviderFriendsList data: $errorMessage")
                } finally {
                    LoggerImpl.d(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: $mapIdpFromProviderUid")
                }
            }
            callback(resultAPI, response, mapIdpFromProviderUid)
        }
    }

    /**
     * Exchanges an authorization code and its PKCE code verifier for an OAuth token response, with
     * the authorization_code grant and the primary client id. It returns the raw response without
     * mapping it to a ResultAPI, and nothing catches here, so a throw from setParam reaches the
     * suspending caller.
     */
    internal suspend fun oauthToken(
        idpCode: String?,
        codeVerifier: String?
    ): OauthToken.OauthTokenResponse {
        val did = HiveLifecycle.getDid()
        val primaryClientId = Configuration.primaryClientId
        val request = Protocol<OauthToken>()

        // Setting this to false sends the request without the automatic OAuth token refresh that
        // Protocol applies when the flag is on.
        request.autoRefreshOauthToken = false
        request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        request.setParam(HiveKeys.KEY_grant_type, "authorization_code")
        request.setParam(HiveKeys.KEY_idp_code, idpCode)
        request.setParam(HiveKeys.KEY_code_verifier, codeVerifier)
        request.setParam(HiveKeys.KEY_did, did)
        request.setParam(HiveKeys.KEY_client_id, primaryClientId)
        return request.request().response
    }

    /**
     * Fetches the identity providers the server offers for this app and device, sending the stored
     * agreement data along. Only names that ProviderType recognises enter the returned list; the
     * Triple also carries the mapped result and the raw response.
     */
    internal suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> {
        val request = Protocol<Idp>()
        val did = HiveLifecycle.getDid()
        var arrayAgreement: JSONArray? = null

        // The stored agreement string becomes a JSONArray; a missing, blank or unparsable value
        // leaves it null, and null is sent as JSON null so the agreement key is always present.
        // Provision.getAgreement, agreementDetermineBasePlayer and addSetInfo read the same
        // property the same way.
        Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
            if (it.isNotBlank()) {
                try {
                    arrayAgreement = JSONArray(it)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                }
            }
        }
        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_agreement, arrayAgreement ?: JSONObject.NULL)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] idp Exception: $e")
        }
        val response: Idp = request.request()
        val resultAPI: ResultAPI = response.response.toResultAPI()
        val providers: ArrayList<AuthV4.ProviderType> = ArrayList()

        // The loop depends on the raw response's own success flag, not on resultAPI. Example:
        // [{"idp_id":"A"},{"idp_id":"Z"},{}] keeps A if ProviderType knows it, drops Z silently if
        // it doesn't, and logs the entry without idp_id; order follows the array.
        if (response.response.isSuccess) {
            response.response.data?.let {
                for (i in 0 until it.length()) {
                    try {
                        val providerName = it.getJSONObject(i).getString("idp_id")

                        AuthV4.ProviderType.getProviderType(providerName)?.let { providerType -> providers.add(providerType) }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : $it")
                    }
                }
            }
        }
        return Triple(resultAPI, response, providers)
    }

    /**
     * Swaps an authorization code from a provider login, with its optional redirect URI, for that
     * provider's user id and token. No player or OAuth token goes with it. Missing fields reach
     * the callback as empty strings whatever the result, so callers must check the result rather
     * than test for null.
     */
    fun getAuthIdpToken(
        idpType: AuthV4.ProviderType,
        code: String,
        redirectUri: String?,
        callback: (result: ResultAPI, idpUserId: String, idpToken: String) -> Unit
    ) {
        val request = Protocol<AuthIdpToken>()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
                setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_idp_code, code)
                setParam(HiveKeys.KEY_idp_id, idpType.value)
                setParam(HiveKeys.KEY_redirect_uri, redirectUri)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdpToken Exception: $e")
        }
        request.request { response ->
            val resultAPI: ResultAPI = response.response.toResultAPI()
            val idpUserId = response.response.idpUserId ?: ""
            val idpToken = response.response.idpToken ?: ""
            LoggerImpl.dL("[AuthV4Network] getAuthIdpToken : $resultAPI\n    $idpUserId")
            LoggerImpl.dR("[AuthV4Network] getAuthIdpToken : $resultAPI")

            callback(resultAPI, idpUserId, idpToken)
        }
    }
    /**
     * Signs in with a provider user id and token, sending ProviderType.SIGNIN_APPLE's value as
     * idp_id, and builds the player from the response. The callback gets the player id, provider
     * user id and provider name as read, which stay 0 or "" when not read, plus the built player.
     */
    internal fun getAuthIdp(
        idpType: AuthV4.ProviderType,
        userId: String,
        token: String,
        player: String,
        callback: (result: ResultAPI, playerId: Long, providerUserId: String, providerType: String, AuthV4PlayerInfo: AuthV4.PlayerInfo?) -> Unit
    ) {
        val request = Protocol<AuthIdp>()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
                setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
                setParam(HiveKeys.KEY_idp_user_id, userId)
                setParam(HiveKeys.KEY_idp_id, AuthV4.ProviderType.SIGNIN_APPLE.value)
                setParam(HiveKeys.KEY_idp_token, token)
                setParam(HiveKeys.KEY_player, player)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdp Exception: $e")
        }
        request.request { response ->
            val resultAPI: ResultAPI = response.response.toResultAPI()
            var playerId = 0L
            var responseIdpUserId = ""
            var responseIdpType = ""
            var playerInfo: AuthV4.PlayerInfo? = null

            // All three checks must pass: the transport result, the server's own success flag and
            // a "data" key in the body. playerInfo is assigned before parsing, so a throw part way
            // still hands the callback a partly filled player. Example: data with player_id 9 but
            // no Authorization header throws after playerId is set, leaving player 9 with no token
            // and no did.
            if (response.response.result.isSuccess && response.response.isSuccess && response.response.contentJSONObject.has("data")) {
                val info = AuthV4.PlayerInfo()
                playerInfo = info
                try {
                    LoggerImpl.i("[AuthV4Network] getAuthIdp, response - set playerId userId idpId")
                    val responseData = response.response.data
                    if (responseData != null) {
                        playerId = responseData.getLong(HiveKeys.KEY_player_id.value)
                        responseIdpUserId = responseData.getString(HiveKeys.KEY_idp_user_id.value)
                        responseIdpType = responseData.getString(HiveKeys.KEY_idp_id.value)
                    }
                    info.playerId = playerId
                    response.response.header["Authorization"]?.let {
                        info.playerToken = it
                    } ?: throw Exception("player token is empty")

                    info.did = HiveLifecycle.getDid() ?: ""
                    // Unlike the conflict parsers, an unknown or empty provider name is still
                    // stored, under that exact string, in customProviderInfoData.
                    val providerType = AuthV4.ProviderType.getProviderType(responseIdpType)
                    if (providerType != null) {
                        info.providerInfoData[providerType] = AuthV4.ProviderInfo(providerType, responseIdpUserId)
                    } else {
                        info.customProviderInfoData[responseIdpType] = AuthV4.ProviderInfo(responseIdpType, responseIdpUserId)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] getAuthIdp response Exception: $e")
                }
            }
            callback(resultAPI, playerId, responseIdpUserId, responseIdpType, playerInfo)
        }
    }

    /**
     * Asks whether the device, and the player when one is given, is blocked. Without a player the
     * request carries only app and device fields and no token headers. When the response holds
     * block data, the callback also gets it as maintenance info; otherwise that argument is null.
     */
    internal fun blacklist(
        playerInfo: AuthV4.PlayerInfo?,
        callback: (
            result: ResultAPI,
            blacklist: Blacklist,
            info: AuthV4.AuthV4MaintenanceInfo?
        ) -> Unit
    ) {
        val request = Protocol<Blacklist>()
        val did = HiveLifecycle.getDid()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                playerInfo?.let {
                    setParam(HiveKeys.KEY_player_id, it.playerId)
                    setHeader(HiveKeys.KEY_Authorization, it.playerToken)
                    setOauthToken(AuthV4Account)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] blacklist Exception: $e")
        }
        request.request { response ->
            var maintenanceInfo: AuthV4.AuthV4MaintenanceInfo? = null
            response.response.getBlacklistData()?.let {
                maintenanceInfo = it
            }
            callback(response.response.toResultAPI(), response, maintenanceInfo)
        }
    }

    /**
     * Turns an AuthV4 response's block fields into maintenance info, but only when
     * setBlacklistData() returns true; otherwise the result is null. An action code that findValue
     * doesn't know falls back to EXIT. Two empty strings fill the positions between remainingTime
     * and the customer button and link.
     */
    internal fun com.galvivo.protocol.authv4.AuthV4.AuthV4Response.getBlacklistData(): AuthV4.AuthV4MaintenanceInfo? {
        if (setBlacklistData()) {
            return AuthV4.AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                AuthV4.AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4.AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        }
        return null
    }

    /**
     * Turns a JSON array of maintenance notices into info objects, keeping array order. Missing
     * fields take the opt defaults, 0 for numbers and "" for strings, and an unknown action falls
     * back to DONE where the blacklist mapping uses EXIT. Example: {"type":1,"action":99}, with 99
     * unknown to findValue, gives type 1, action DONE and empty texts. The array comes in as a
     * parameter, so any Provision response can call this.
     */
    internal fun com.galvivo.protocol.provision.Provision.ProvisionResponse.getMaintenanceInfoList(
        maintenanceInfoJSONArray: JSONArray
    ): ArrayList<AuthV4.AuthV4MaintenanceInfo> {
        val maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        for (i in 0 until maintenanceInfoJSONArray.length()) {
            // optJSONObject gives null for entries that aren't JSON objects, so they are skipped
            // without a throw.
            val item = maintenanceInfoJSONArray.optJSONObject(i) ?: continue
            try {
                val type = item.optInt("type")
                val title = item.optString("title")
                val message = item.optString("message")
                val button = item.optString("button")
                val action = AuthV4.AuthV4MaintenanceActionType.findValue(item.optInt("action"))
                    ?: AuthV4.AuthV4MaintenanceActionType.DONE
                val url = item.optString("url")
                val remainingTime = item.optInt("remaining_time")
                val startDate = item.optString("start_date")
                val endDate = item.optString("end_date")

                // Extra buttons are attached only when button_list is present, not JSON null and
                // has at least one entry; otherwise the constructor without a button list is used.
                // getJSONObject(j) throws for a non-object entry, and the outer catch then drops
                // the whole notice, not only that button.
                val buttonArray = if (!item.isNull("button_list")) item.optJSONArray("button_list") else null
                if (buttonArray != null && buttonArray.length() >= 1) {
                    val extraButtons = ArrayList<AuthV4.AuthV4MaintenanceExtraButton>()
                    for (j in 0 until buttonArray.length()) {
                        buttonArray.getJSONObject(j)?.let { buttonObject ->
                            val buttonAction = AuthV4.AuthV4MaintenanceActionType.findValue(buttonObject.optInt("action"))
                                ?: AuthV4.AuthV4MaintenanceActionType.DONE
                            val buttonUrl = buttonObject.optString("url")
                            val buttonText = buttonObject.optString("button")
                            extraButtons.add(AuthV4.AuthV4MaintenanceExtraButton(buttonAction, buttonUrl, buttonText))
                        }
                    }
                    maintenanceList.add(
                        AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate, extraButtons)
                    )
                } else {
                    maintenanceList.add(
                        AuthV4.AuthV4MaintenanceInfo(type, title, message, button, action, url, remainingTime, startDate, endDate)
                    )
                }
            } catch (e: Exception) {
                LoggerImpl.w("ResponseProvisionMaintenance data exception: $e")
            }
        }
        return maintenanceList
    }

    /**
     * Builds the JSON body for the gamer id web view without sending anything. os is the fixed "A"
     * instead of Platform.getPlatform(), hive_country is used rather than country, and idp_user_id
     * is left out when blank. putCI() is applied to the new object before the fields go in.
     */
    internal fun getGamerIdWebViewPostData(
        idpUserId: String,
        signature: String
    ): JSONObject {
        val did = HiveLifecycle.getDid()
        val postData = JSONObject().putCI().apply {
            put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(HiveKeys.KEY_did, did)
            put(HiveKeys.KEY_sdk_version, "4.26.4.0")
            put(HiveKeys.KEY_os_version, Android.OSVersion)
            put(HiveKeys.KEY_os, "A")
            put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            put(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
            put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            if (idpUserId.isNotBlank()) put(HiveKeys.KEY_idp_user_id, idpUserId)
            put(HiveKeys.KEY_signature, signature)
        }
        return postData
    }

    /**
     * Checks by provider: passes the adapter's provider name and user id with no custom auth key.
     */
    internal fun isGamerId(
        provider: AuthV4ProviderAdapter,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            signature: String,
            url: String
        ) -> Unit
    ) {
        isGamerId(
            provider.idpType.value,
            provider.userId,
            null,
            callback
        )
    }

    /**
     * Checks by custom auth key alone, with null provider name and user id.
     */
    internal fun isGamerId(
        authKey: String,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            signature: String,
            url: String
        ) -> Unit
    ) {
        isGamerId(null, null, authKey, callback)
    }

    /**
     * Only non-blank identifiers are sent, so each public overload ends up sending just its own
     * pair or key next to appid and hive_country. No player or OAuth token is attached.
     */
    private fun isGamerId(
        providerName: String?,
        providerUserId: String?,
        customAuthKey: String?,
        callback: (
            result: ResultAPI,
            isGamerId: Boolean,
            signature: String,
            url: String
        ) -> Unit
    ) {
        val request = Protocol<IsGamerId>()
        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                if (!providerName.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_idp_id, providerName)
                }
                if (!providerUserId.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_idp_user_id, providerUserId)
                }
                if (!customAuthKey.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_custom_auth_key, customAuthKey)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] isGamerId Exception: $e")
        }
        request.request { response ->
            var resultAPI: ResultAPI = response.response.toResultAPI()
            var isGamerId = false

            // isGamerId becomes true only when transport and server both succeed and both
            // signature and url are non-blank. A successful answer missing either value becomes
            // AuthV4InvalidResponseData. Signature and url go to the callback as received in every
            // case.
            if (response.response.result.isSuccess && response.response.isSuccess) {
                if (response.response.signature.isNotBlank() && response.response.url.isNotBlank()) {
                    isGamerId = true
                } else {
                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData)
                }
            }
            callback(resultAPI, isGamerId, response.response.signature, response.response.url)
        }
    }

    /**
     * Deletes the player on the server with the player's token. Unlike the other builders,
     * parameter setting is not wrapped in try, so a throw there reaches the caller and nothing is
     * sent. The app id comes from Configuration.appId.
     */
    internal fun playerDelete(
        playerInfo: AuthV4.PlayerInfo,
        callback: (result: ResultAPI, playerDelete: PlayerDelete) -> Unit
    ) {
        val request = Protocol<PlayerDelete>()

        with(request) {
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
            setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            setOauthToken(AuthV4Account)
        }
        request.request { response ->
            val resultAPI = response.response.toResultAPI()

            callback(resultAPI, response)
        }
    }

    /**
     * Fetches the policy of the given type for the player; the policy content stays in the
     * GetPolicy response for the caller, and only the mapped result is derived here.
     */
    internal fun getPolicy(
        playerInfo: AuthV4.PlayerInfo,
        policyType: String,
        callback: (result: ResultAPI, getPolicy: GetPolicy) -> Unit
    ) {
        val request = Protocol<GetPolicy>()

        try {
            with(request) {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                setParam(HiveKeys.KEY_policy_type, policyType)
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                setOauthToken(AuthV4Account)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getPolicy Exception: $e")
        }
        request.request { response ->
            val resultAPI = response.response.toResultAPI()

            callback(resultAPI, response)
        }
    }

    /**
     * Shows the blacklist notice for a response that carries block data. With none, the listener
     * is told at once with a default ResultAPI() and null info, and no UI opens. Otherwise the
     * dialog model joins the block info with the response's HTML message, and the screen launches
     * over HiveActivity.recentActivity, with the listener and resultApi handed to
     * AuthV4NetworkShowBlacklistDialog.
     */
    internal fun showBlacklistDialog(
        response: com.galvivo.protocol.authv4.AuthV4.AuthV4Response,
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4MaintenanceListener
    ) {
        val blacklistData = response.getBlacklistData()
        if (blacklistData == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
            return
        }
        val maintenanceModel = AuthV4Impl.getMaintenanceModel(
            blacklistData,
            response.blockHtmlMsg,
            MaintenanceDialog.MaintenanceDialogType.BLACKLIST
        )
        HiveUiActivity.launch(HiveActivity.recentActivity,
            AuthV4NetworkShowBlacklistDialog(maintenanceModel, blacklistData, listener, resultApi)
        )
    }

    /**
     * Holder for a shared, nullable CountDownLatch that starts null; as an object it lives for the
     * whole process.
     */
    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Groups the provision endpoints; they use the outer object's stored agreement reads, offline
     * caches, notice map and result mapping.
     */
    object Provision {
        /**
         * Runs the provision integration call. It sends device, app, agreement and download
         * details, falls back to cached data in offline mode, and on success parses the
         * maintenance notices and caches the response data for the next offline start.
         */
        internal suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val request = Protocol<Integration>()
            val did = HiveLifecycle.getDid()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val sdkInt = Android.OSVersionCode
            var arrayAgreement: JSONArray? = null

            // Stored agreement data is sent only if it was not already sent before login; the flag
            // is read as text with "false" as default, so a missing value means the data is sent.
            val isAgreementSentBeforeLogin = Property.INSTANCE.getValue("authv4.agreement_is_sent_before_login", "false").toBoolean()
            if (!isAgreementSentBeforeLogin) {
                Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
                    try {
                        if (!it.isNullOrBlank()) arrayAgreement = JSONArray(it)
                    } catch (e: Exception) {
                        LoggerImpl.w("agreed data parse exception: $e")
                    }
                }
            }

            // The referrer is read before the download check, but it is only used inside the
            // download block.
            val referrer = AnalyticsReferrerSender.getReferrer()
            // Download details go only when AuthV4Verifier.checkDownload(false) allows them; any
            // throw while building them drops the whole block, and a null block is sent as JSON
            // null.
            var jsonDownload: JSONObject? = JSONObject()
            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    jsonDownload?.apply {
                        put(HiveKeys.KEY_referrer, referrer)
                        put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting)
                        put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)

                        val moduleInfo = JSONObject()
                        moduleInfo.put(HiveKeys.KEY_hivev4, "4.26.4.0")
                        moduleInfo.put(HiveKeys.KEY_interface_version, Configuration.getInterfaceVersion())
                        moduleInfo.put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                        moduleInfo.put(HiveKeys.KEY_track, Configuration.trackVersion)
                        // ModuleChecker gets the module info object before it is nested under
                        // module_version, so whatever it adds travels with the download block.
                        ModuleChecker.includeJsonDataHiveModuleVersionInfo(moduleInfo)

                        put(HiveKeys.KEY_module_version, moduleInfo)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    jsonDownload = null
                }
            } else {
                jsonDownload = null
            }

            try {
                request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                request.setParam(HiveKeys.KEY_did, did)
                request.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                request.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                request.setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                request.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                request.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                // An API level of 0 is sent as JSON null rather than as 0.
                request.setParam(HiveKeys.KEY_os_api_level, if (sdkInt == 0) JSONObject.NULL else sdkInt)
                request.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                request.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                request.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                request.setParam(HiveKeys.KEY_android_id, Android.getAndroidId())
                request.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                // getOffset returns milliseconds east of UTC at the given instant, daylight time
                // included; dividing by 1000 sends seconds, so UTC+9 gives 32400000 / 1000 =
                // 32400.
                request.setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
                request.setParam(HiveKeys.KEY_agreement, arrayAgreement ?: JSONObject.NULL)
                request.setParam(HiveKeys.KEY_download, jsonDownload ?: JSONObject.NULL)
                request.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                request.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] integration Exception: $e")
            }
            val response = request.request()
            var resultAPI = response.response.toResultAPI()

            var maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // Offline mode: fall back to the cached integration data.
            if (response.response.result.code == Result.Code.NotConnected && Configuration.isOfflineMode) {
                // With no connection and offline mode on, cached integration data replaces the
                // failure: the result becomes a default ResultAPI() and the cached JSON becomes
                // the response data. runCatching swallows a cache that doesn't parse, and a
                // missing cache changes nothing, so in both cases the network failure stays.
                runCatching {
                    Property.INSTANCE.getValue("authv4.provision_integration_data")?.let {
                        JSONObject(it)
                    }?.let { cachedData ->
                        LoggerImpl.d("[AuthV4Network] integration Activate Offline Mode.")
                        resultAPI = ResultAPI()
                        response.response.setData(cachedData)
                    }
                }
            }
            // On success the maintenance list is parsed first and the data object is written to
            // the property store after it; a replayed cache is written back unchanged. A parse
            // throw turns the result into AuthV4InvalidResponseData and skips the cache write.
            if (resultAPI.isSuccess) {
                try {
                    maintenanceList = response.response.maintenanceInfoJSONArray?.let { array ->
                        response.response.getMaintenanceInfoList(array)
                    } ?: arrayListOf()
                    response.response.dataJSONObject?.let {
                        // writeProperties persists the store after setValue; the offline fallback
                        // above reads the same key.
                        Property.INSTANCE.setValue("authv4.provision_integration_data", it.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } catch (e: Exception) {
                    val errorMessage = "[AuthV4Network] integration response Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errorMessage)
                    LoggerImpl.wR("[AuthV4Network] integration response Exception: $e")

                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid integration data: $errorMessage")
                }
            }
            return Triple(resultAPI, response, maintenanceList)
        }

        /**
         * Fetches the init metadata. isOffLine set to true turns the cached fallback off. On
         * success the data object is cached and also becomes Configuration.metaData.
         */
        internal suspend fun getMetadataInitInteraction(isOffLine: Boolean = false): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val request = Protocol<MetadataInitInteraction>()
            var timestamp = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            // timestamp becomes local wall-clock milliseconds, now plus the zone offset, not plain
            // UTC epoch time. Example: now 1,000,000 ms in UTC+1 (3,600,000 ms) sends (1,000,000 +
            // 3,600,000) / 1000 = 4600 seconds, while timezone_offset sends 3600.
            timestamp += offset

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_app_version, Android.appVersion)
                    setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_device_country, Android.country)
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                    setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    // game_language comes from Configuration.gameLanguage here, while the other
                    // calls use ConfigurationImpl.hiveLanguage.
                    setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }
            val response = request.request()
            var resultAPI = response.response.toResultAPI()

            var maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
            // Offline mode: fall back to the cached metadata.
            if (response.response.result.code == Result.Code.NotConnected && Configuration.isOfflineMode && !isOffLine) {
                runCatching {
                    Property.INSTANCE.getValue("authv4.provision_metadata")?.let {
                        JSONObject(it)
                    }?.let { cachedData ->
                        LoggerImpl.d("[AuthV4Network] getMetadataInitInteraction Activate Offline Mode.")
                        resultAPI = ResultAPI()
                        response.response.setData(cachedData)
                    }
                }
            }
            if (resultAPI.isSuccess) {
                try {
                    maintenanceList = response.response.maintenanceInfoJSONArray?.let { array ->
                        response.response.getMaintenanceInfoList(array)
                    } ?: arrayListOf()
                    response.response.dataJSONObject?.let {
                        Property.INSTANCE.setValue("authv4.provision_metadata", it.toString())
                        Property.INSTANCE.writeProperties()
                        // Configuration.metaData is set only on this success path, a replayed
                        // cache included, so other code sees the latest accepted metadata.
                        Configuration.metaData = it
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errorMessage)
                    LoggerImpl.wR("ResponseProvisionGetMetaData maintenance Exception: $e")

                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetMetaData data: $errorMessage")
                }
            }
            return Triple(resultAPI, response, maintenanceList)
        }

        /**
         * Callback form that runs the suspending fetch on the IO dispatcher and drops the
         * maintenance list; the callback fires on that coroutine's thread.
         */
        fun getMetadataInitInteraction(
            isOffLine: Boolean = false,
            callback: (
                result: ResultAPI,
                metadataInitInteraction: MetadataInitInteraction?
            ) -> Unit
        ) {
            CoroutineScope(ioDispatcher).launch {
                val (result, metadataInitInteraction, _) = getMetadataInitInteraction(isOffLine)
                callback(result, metadataInitInteraction)
            }
        }

        /**
         * Fetches maintenance notices with the callback form of request, sending the same
         * local-time timestamp as the metadata call plus the server id and device language. The
         * list reaching the callback is empty unless the result is success; a parse throw turns
         * the result into AuthV4InvalidResponseData.
         */
        internal fun getMaintenance(
            callback: (
                result: ResultAPI,
                getMaintenance: GetMaintenance,
                list: ArrayList<AuthV4.AuthV4MaintenanceInfo>
            ) -> Unit
        ) {
            val request = Protocol<GetMaintenance>()
            val did = HiveLifecycle.getDid()
            var timestamp = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            timestamp += offset

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_app_version, Android.appVersion)
                    setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_language, Android.language)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                    setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }
            request.request { response ->
                var resultAPI = response.response.toResultAPI()
                val maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>().also {
                    if (resultAPI.isSuccess) {
                        try {
                            it.addAll(response.response.maintenanceInfoJSONArray?.let { array ->
                                response.response.getMaintenanceInfoList(array)
                            } ?: arrayListOf())
                        } catch (e: Exception) {
                            val errorMessage = "ResponseProvisionMaintenance Exception: $e, \n$this"
                            LoggerImpl.w(errorMessage)

                            resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid Maintenance data: $errorMessage")
                        }
                    }
                }
                callback(resultAPI, response, maintenanceList)
            }
        }

        /**
         * Checks whether the country is blocked, sending only appid, the local timestamp, the
         * offset and the certification key. Notices come back as a maintenance list parsed like
         * the other provision calls.
         */
        internal suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val request = Protocol<GetBlockedCountry>()
            var timestamp = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            timestamp += offset

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                    setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }
            val response = request.request()
            var resultAPI = response.response.toResultAPI()
            var maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

            if (resultAPI.isSuccess) {
                try {
                    maintenanceList = response.response.maintenanceInfoJSONArray?.let { array ->
                        response.response.getMaintenanceInfoList(array)
                    } ?: arrayListOf()
                } catch (e: Exception) {
                    val errorMessage = "ResponseProvisionGetBlockedCountry Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errorMessage)
                    LoggerImpl.wR("ResponseProvisionGetBlockedCountry Exception: $e")

                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetBlockedCountry data: $errorMessage")
                }
            }
            return Triple(resultAPI, response, maintenanceList)
        }

        /**
         * Fetches agreement terms with the stored agreements, device number fields and theme.
         * is_exist_mdn comes from internalGetMobileDeviceNumber, while the mdn value comes from
         * getMobileDeviceNumber. Notices are read from the response's maintenanceInfoJsonArray.
         */
        internal suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
            val request = Protocol<GetAgreement>()
            val did = HiveLifecycle.getDid()
            var arrayAgreement: JSONArray? = null

            Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
                if (it.isNotBlank()) {
                    try {
                        arrayAgreement = JSONArray(it)
                    } catch (e: Exception) {
                        LoggerImpl.w("[AuthV4Network] getAgreement agreed data parse exception: $e")
                    }
                }
            }
            try {
                request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                request.setParam(HiveKeys.KEY_did, did)
                request.setParam(HiveKeys.KEY_is_exist_mdn, !Android.internalGetMobileDeviceNumber().isNullOrBlank())
                request.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                request.setParam(HiveKeys.KEY_agreement, arrayAgreement ?: JSONObject.NULL)
                request.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                request.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement Exception: $e")
            }
            val response = request.request()
            var resultAPI = response.response.toResultAPI()
            var maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()

            if (resultAPI.isSuccess) {
                try {
                    maintenanceList = response.response.maintenanceInfoJsonArray?.let { array ->
                        response.response.getMaintenanceInfoList(array)
                    } ?: arrayListOf()
                } catch (e: Exception) {
                    val errorMessage = "[AuthV4Network] getAgreement response Exception: $e, \n${response.response}"
                    LoggerImpl.wL(errorMessage)
                    LoggerImpl.wR("[AuthV4Network] getAgreement response Exception: $e")

                    resultAPI = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid GetAgreement data: $errorMessage")
                }
            }

            return Triple(resultAPI, response, maintenanceList)
        }

        /**
         * Sends the stored agreements with the player's id and token and returns only the mapped
         * result and the raw response, with no notice parsing.
         */
        internal suspend fun agreementDetermineBasePlayer(
            playerInfo: AuthV4.PlayerInfo
        ): Pair<ResultAPI, AgreementDetermineBasePlayer> {
            val request = Protocol<AgreementDetermineBasePlayer>()
            val did = HiveLifecycle.getDid()
            var arrayAgreement: JSONArray? = null

            Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
                try {
                    if (it.isNotBlank()) arrayAgreement = JSONArray(it)
                } catch (e: Exception) {
                    LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer agreed data parse exception: $e")
                }
            }
            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_agreement, arrayAgreement ?: JSONObject.NULL)
                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer Exception: $e")
            }
            val response = request.request()
            val resultAPI = response.response.toResultAPI()
            return Pair(resultAPI, response)
        }

        /**
         * Sends the stored agreements with the given player's id; device and download always go as
         * JSON null, and only the mapped result comes back.
         */
        internal suspend fun addSetInfo(
            if_player_exist_send_playerId: AuthV4.PlayerInfo
        ): ResultAPI {
            val request = Protocol<AddSetInfo>()
            val did = HiveLifecycle.getDid()
            var arrayAgreement: JSONArray? = null

            Property.INSTANCE.getValue("authv4.agreement_agreed_data")?.let {
                try {
                    if (!it.isNullOrBlank()) arrayAgreement = JSONArray(it)
                } catch (e: Exception) {
                    LoggerImpl.w("agreed data parse exception: $e")
                }
            }
            try {
                request.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                request.setParam(HiveKeys.KEY_did, did)
                request.setParam(HiveKeys.KEY_player_id, if_player_exist_send_playerId.playerId)
                request.setParam(HiveKeys.KEY_device, JSONObject.NULL)
                request.setParam(HiveKeys.KEY_download, JSONObject.NULL)
                request.setParam(HiveKeys.KEY_agreement, arrayAgreement ?: JSONObject.NULL)
                request.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                request.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addSetInfo Exception: $e")
            }
            val response = request.request()
            return response.response.toResultAPI()
        }

        /**
         * Builds an add-download request without sending it: the caller gets the Protocol and must
         * call request itself. Unlike integration's download block, this isn't gated by
         * AuthV4Verifier and carries no rooting or emulator fields.
         */
        internal fun addDownload(): Protocol<AddDownload> {
            val request = Protocol<AddDownload>()
            val did = HiveLifecycle.getDid()
            val referrer = AnalyticsReferrerSender.getReferrer()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_app_version, Android.appVersion)
                    setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_language, Android.language)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_referrer, referrer)

                    val moduleVersion = JSONObject()
                    moduleVersion.put(HiveKeys.KEY_hivev4, "4.26.4.0")
                    moduleVersion.put(HiveKeys.KEY_interface_version, Configuration.getInterfaceVersion())
                    moduleVersion.put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                    moduleVersion.put(HiveKeys.KEY_track, Configuration.trackVersion)
                    ModuleChecker.includeJsonDataHiveModuleVersionInfo(moduleVersion)
                    setParam(HiveKeys.KEY_module_version, moduleVersion)

                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addDownload Exception: $e")
            }
            return request
        }

        /**
         * Reports a notice type until one report for it succeeds in this process. Types outside
         * 1..4 and types already marked true return a default ResultAPI() without a network call.
         * This function doesn't suspend, so request() finishes on the calling thread before it
         * returns, and network retry is off for it. Example: a first call with 3 that succeeds
         * flips entry 3 to true, so later calls with 3 return at once; a failed call leaves it
         * false and the next call sends again.
         */
        internal fun noticePopupSettleBill(noticeType: Int): ResultAPI {
            if (noticeType in 1..4) {
                // getValue runs only after the range check, so its throw for a missing key can't
                // happen here.
                if (AuthV4Network.noticePopupSettleBillReqResult.getValue(noticeType)) {
                    LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, already requested(noticeType:$noticeType")
                    return ResultAPI()
                }
            } else {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, out of range value(noticeType:$noticeType")
                return ResultAPI()
            }
            val request = Protocol<NoticePopupSettleBill>()
            request.retryNetwork = false
            val playerInfo: AuthV4.ProfileInfo? = AuthV4Account.readPlayerInfo()
            // A missing or empty did is sent as "0", and player_id is 0 when no stored player is
            // found.
            val did = if (HiveLifecycle.getDid().isNullOrEmpty()) "0" else HiveLifecycle.getDid()
            var timestamp = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            timestamp += offset

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    if (playerInfo == null) {
                        setParam(HiveKeys.KEY_player_id, 0)
                    } else {
                        setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    }
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                    setParam(HiveKeys.KEY_notice_type, noticeType)
                    setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                    setParam(HiveKeys.KEY_interface_version, Configuration.getInterfaceVersion())
                    setParam(HiveKeys.KEY_app_version, Android.appVersion)
                    setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                    setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                    setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                    setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
                    setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] noticePopupSettleBill Exception: $e")
            }
            val response = request.request()
            val resultAPI = response.response.toResultAPI()

            if (resultAPI.isSuccess) {
                // Only a success marks the type, so a failed report is sent again on the next
                // call.
                AuthV4Network.noticePopupSettleBillReqResult[noticeType] = true
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, noticeType($noticeType) set true")
            }
            return resultAPI
        }
    }

    /**
     * Profile endpoints: getPlayer sends no token, while upload and uploadFile send the player
     * token and the OAuth token.
     */
    object ProfileApi {
        /**
         * Fetches public profiles for a list of player ids, sent as one JSONArray. The list is
         * null when the response's own success flag is false; otherwise it holds one profile for
         * each element with a player_id, in order. Example:
         * [{"player_id":1,"profile_name":"A"},{"profile_img":"x"}] gives one profile, player 1
         * named A with an empty image URL.
         */
        internal fun getPlayer(
            playerIdList: ArrayList<Long>,
            callback: (result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) -> Unit
        ) {
            val request = Protocol<GetPlayer>()
            val playerId = JSONArray()

            try {
                playerIdList.forEach {
                    playerId.put(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_player_id, playerId)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] getPlayer Exception: $e")
            }
            request.request { response ->
                var profileInfoList: ArrayList<AuthV4.ProfileInfo>? = null

                if (response.response.isSuccess) {
                    profileInfoList = ArrayList<AuthV4.ProfileInfo>().also { list ->
                        response.response.data?.let {
                            for (i in 0 until it.length()) {
                                val profileInfo = AuthV4.ProfileInfo()
                                try {
                                    val jsonObject = it.getJSONObject(i)
                                    profileInfo.playerId = jsonObject.getLong("player_id")
                                    val profileName = jsonObject.optString("profile_name")
                                    profileInfo.playerName = profileName
                                    val profileImg = jsonObject.optString("profile_img")
                                    profileInfo.playerImageUrl = profileImg
                                    list.add(profileInfo)
                                } catch (e: Exception) {
                                    LoggerImpl.w("invalid profile info. : $it")
                                }
                            }
                        }
                    }
                }
                // The result is mapped after the list is built, so a success result with an empty
                // list means the data was empty or every entry lacked player_id.
                val resultAPI = response.response.toResultAPI()
                callback(resultAPI, profileInfoList)
            }
        }

        /**
         * Uploads a profile image URL and name for the player under the given provider name, with
         * the player token and OAuth token.
         */
        internal fun upload(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageUrl: String,
            profileName: String,
            callback: (result: ResultAPI, upload: Upload) -> Unit
        ) {
            val request = Protocol<Upload>()
            val did = HiveLifecycle.getDid()

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setParam(HiveKeys.KEY_idp_id, providerName)
                    setParam(HiveKeys.KEY_profile_img, profileImageUrl)
                    setParam(HiveKeys.KEY_profile_name, profileName)
                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] upload Exception: $e")
            }
            request.request { response ->
                val resultAPI = response.response.toResultAPI()

                callback(resultAPI, response)
            }
        }

        /**
         * Uploads raw image bytes for the player. Base64.CRLF keeps line wrapping on and ends each
         * line with CR LF, so the encoded text has a line break after every 76 characters, and the
         * server receives that text as image_data.
         */
        internal fun uploadFile(
            playerInfo: AuthV4.PlayerInfo,
            providerName: String,
            profileImageData: ByteArray,
            profileName: String,
            callback: (result: ResultAPI, uploadFile: UploadFile?) -> Unit
        ) {
            val request = Protocol<UploadFile>()
            val did = HiveLifecycle.getDid()
            val imageDataBase64 = Base64.encodeToString(profileImageData, Base64.CRLF)

            try {
                with(request) {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                    setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                    setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                    setParam(HiveKeys.KEY_os, Platform.getPlatform())
                    setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                    setParam(HiveKeys.KEY_idp_id, providerName)
                    setParam(HiveKeys.KEY_image_data, imageDataBase64)
                    setParam(HiveKeys.KEY_profile_name, "")
                    setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
                    setOauthToken(AuthV4Account)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] uploadFile Exception: $e")
            }
            request.request { response ->
                val resultAPI = response.response.toResultAPI()
                callback(resultAPI, response)
            }
        }
    }

    /**
     * The four response types share one mapping by passing their transport result, server code and
     * message to the private helper.
     */
    internal fun com.galvivo.protocol.authv4.AuthV4.AuthV4Response.toResultAPI() =
        toResultAPI(result, resultCode, resultMsg)

    internal fun com.galvivo.protocol.provision.Provision.ProvisionResponse.toResultAPI() =
        toResultAPI(result, resultCode, resultMsg)

    internal fun com.galvivo.protocol.profileapi.ProfileApi.ProfileApiResponse.toResultAPI() =
        toResultAPI(result, resultCode, resultMsg)

    internal fun Membership.MembershipResponse.toResultAPI() =
        toResultAPI(result, resultCode, resultMsg)

    /**
     * The same mapping for callers outside this object, which pass the response as an argument.
     */
    @JvmName("responseToResultAPI")
    internal fun toResultAPI(response: com.galvivo.protocol.authv4.AuthV4.AuthV4Response) =
        response.toResultAPI()

    /**
     * Maps a transport result and a server code to a ResultAPI. A transport failure wins outright:
     * AuthV4NetworkError with the transport message, whatever the code. Otherwise the message
     * becomes "msg(code)", and the code's thousands group, from integer division by 1000, picks
     * the case.
     */
    private fun toResultAPI(
        coreResult: Result,
        resultCode: Int,
        resultMsg: String
    ): ResultAPI {
        if (coreResult.isFailure) {
            return ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, coreResult.message)
        }
        val message = "$resultMsg($resultCode)"
        // Examples: 0 gives Success; 17 gives AuthV4ServerResponseError, since 17 / 1000 is 0 but
        // 17 is not 0; 1002 gives AuthV4ConflictPlayer; 1500 gives AuthV4AlreadyAuthorized; 2004,
        // 8005 and 9001 give Success; 2999 gives AuthV4UserInBlacklist; 7123 gives
        // AuthV4InvalidSession; 5000 and -1500 fall to the last branch.
        val codePair: Pair<ResultAPI.Code, Int> = when (resultCode / 1000) {
            0 -> if (resultCode == 0) Pair(ResultAPI.Code.Success, 0)
            else Pair(ResultAPI.Code.AuthV4ServerResponseError, -8)

            1 -> when (resultCode) {
                1002 -> Pair(ResultAPI.Code.AuthV4ConflictPlayer, -11)
                1006 -> Pair(ResultAPI.Code.AuthV4SignOutNotAllowGuestLogout, -8)
                else -> Pair(ResultAPI.Code.AuthV4AlreadyAuthorized, 20)
            }

            2 -> when (resultCode) {
                // In the 2000 group, 2100 and 2300 map to RealNameVerification and RefundUser with
                // the same second value 0 as Success, and any 2xxx code not listed falls to
                // AuthV4UserInBlacklist.
                2004 -> Pair(ResultAPI.Code.Success, 0)
                2100 -> Pair(ResultAPI.Code.RealNameVerification, 0)
                2300 -> Pair(ResultAPI.Code.RefundUser, 0)
                2400 -> Pair(ResultAPI.Code.AuthV4InvalidParam, -13)
                2401,
                2402 -> Pair(ResultAPI.Code.AuthV4InvalidParam, -1)
                2403 -> Pair(ResultAPI.Code.AuthV4InvalidParam, -13)
                2404,
                2405 -> Pair(ResultAPI.Code.AuthV4InvalidParam, -1)
                else -> Pair(ResultAPI.Code.AuthV4UserInBlacklist, -12)
            }

            4 -> when (resultCode) {
                4002 -> Pair(ResultAPI.Code.AuthV4InvalidCertification, -1)
                else -> Pair(ResultAPI.Code.AuthV4ServerResponseError, -8)
            }

            6 -> Pair(
                when (resultCode) {
                    6003 -> ResultAPI.Code.AuthV4ServiceShutdown
                    else -> ResultAPI.Code.AuthV4ServerResponseError
                },
                -8
            )

            7 -> Pair(ResultAPI.Code.AuthV4InvalidSession, -9)

            8 -> when (resultCode) {
                8005 -> Pair(ResultAPI.Code.Success, 0)
                else -> Pair(ResultAPI.Code.AuthV4ServerResponseError, -8)
            }

            9 -> when (resultCode) {
                9001 -> Pair(ResultAPI.Code.Success, 0)
                else -> Pair(ResultAPI.Code.AuthV4ServerResponseError, -8)
            }

            else -> Pair(ResultAPI.Code.AuthV4ServerResponseError, -8)
        }
        // The pair's second part becomes the ResultAPI number and its first the code; the composed
        // message is used even on success, so code 0 with message "ok" gives "ok(0)".
        return ResultAPI(codePair.second, codePair.first, message)
    }
}
