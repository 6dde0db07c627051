package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.AdultConfirmView
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {

    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null
    internal var isAutoSignIn: Boolean = false
    internal var isInProgressSign: Boolean = false
    internal var isSetup: Boolean = false
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    internal var recentCustomSignInAuthKey: String? = null
    private val setupScope = CoroutineScope(defaultDispatcher)
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    fun selectConflict(
        selectedPlayerId: Long,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        // Captured before any early return, so every callback below reports the public API name
        // rather than this method's.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val currentPlayerInfo = AuthV4Account.playerInfo
        // Local copies of the mutable properties allow smart casts after the null checks, and keep
        // every later step on one snapshot even if the properties change meanwhile.
        val recentConflictPlayerInfo = AuthV4Impl.recentConflictPlayerInfo
        val recentCustomSignInAuthKey = AuthV4Impl.recentCustomSignInAuthKey

        // Listener.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        // AuthV4 check.
        if (!isSetup) {
            val errMsg = "[selectConflict] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // In-Progress.
        if (isInProgressSign) {
            val errMsg = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // CurrentPlayerInfo.
        if (null == currentPlayerInfo) {
            val errMsg = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // A guest conflict player is treated as missing.
        if (null == recentConflictPlayerInfo || recentConflictPlayerInfo.isGuest) {
            val errMsg = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // A non-blank custom sign-in key means the conflict came from a custom provider, so the
        // custom map is read. Only the first entry of either map is used, and an empty map fails
        // below like a null player.
        val recentConflictProviderInfo = if (!recentCustomSignInAuthKey.isNullOrBlank()) {
            recentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        } else {
            recentConflictPlayerInfo.providerInfoData.values.firstOrNull()
        }
        if (null == recentConflictProviderInfo) {
            val errMsg = "[selectConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // Start Job.
        isInProgressSign = true

        // Selecting the current player binds the conflict provider, otherwise switch to the conflict player.
        if (currentPlayerInfo.playerId == selectedPlayerId) {
            // Every return above happens before isInProgressSign is set, so a rejected call never
            // blocks the next one.
            internalSelectConflictBind(
                currentPlayerInfo,
                recentConflictPlayerInfo,
                recentConflictProviderInfo,
                fApiName,
                listener
            )
            return
        }
        // Any id other than the current player's switches, including an id that matches neither
        // player.
        internalSelectConflictSwitch(
            currentPlayerInfo,
            recentConflictProviderInfo,
            recentCustomSignInAuthKey,
            fApiName,
            listener
        )
    }

    fun setAutoLoginEnabled(
        enabled: Boolean,
        listener: AuthV4.AuthV4SetAutoLoginEnabledListener
    ) {
        LoggerImpl.d("[AuthV4] setAutoLoginEnabled")

        if (!isSetup) {
            val errMsg = "[setAutoLoginEnabled] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            listener.onAuthV4SetAutoLoginEnabled(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    errMsg
                ),
                AuthV4Account.enableAutoLogin
            )
            return
        }

        // The auto-login flag can only change while no player is signed in. Each rejection reports
        // the stored value unchanged.
        if (AuthV4Account.playerInfo != null) {
            val errMsg = "[setAutoLoginEnabled] Already session exist. Not set setAutoLoginEnabled value."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            listener.onAuthV4SetAutoLoginEnabled(
                ResultAPI(
                    20,
                    ResultAPI.Code.AuthV4SessionExist,
                    errMsg
                ),
                AuthV4Account.enableAutoLogin
            )
            return
        }

        // A saved session waiting for auto sign-in is rejected with -8, while a live session
        // (above) uses 20. Both share the AuthV4SessionExist code.
        if (isAutoSignIn) {
            val errMsg = "[setAutoLoginEnabled] Saved session exist. Need to auto signIn."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            listener.onAuthV4SetAutoLoginEnabled(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4SessionExist,
                    errMsg
                ),
                AuthV4Account.enableAutoLogin
            )
            return
        }

        LoggerImpl.d("[setAutoLoginEnabled] set enabled: $enabled")
        AuthV4Account.enableAutoLogin = enabled
        listener.onAuthV4SetAutoLoginEnabled(ResultAPI(), AuthV4Account.enableAutoLogin)
    }

    /**
     * Null is accepted here and clears the listener, unlike setProviderChangedListener.
     */
    fun setCheckProviderListener(checkProviderListener: AuthV4.AuthV4CheckProviderListener?) {
        AuthV4Impl.checkProviderListener = checkProviderListener
    }

    fun setFacebookPermission(permission: List<String>?) {
        // Null keeps the previous permission list. An empty list replaces it.
        if (permission != null) {
            com.galvivo.core.Configuration.facebookPermissionList = permission
        }
    }

    /**
     * Null is ignored here and the previous listener stays registered.
     */
    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }
        checkProviderListener = listener
    }

    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    fun setup(
        setupListener: AuthV4.AuthV4SetupListener?
    ) {
        // Returns at once. The result reaches setupListener from setupJob on setupScope, not from
        // this call.
        setupScope.launch {
            setupJob(setupListener)
        }
    }

    @Deprecated(message = "25.7.0")
    fun showAdultConfirm(
        listener: AuthV4.AuthV4AdultConfirmListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            val errMsg = "[showAdultConfirm] need setup first"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                errMsg
            )
            // Errors are posted to the main looper, so the listener always runs on the main thread
            // and only after this method has returned.
            mainLooperHandler.post {
                notifyAdultConfirmNotInitialized(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        if (isInProgressSign) {
            val errMsg = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val result = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                errMsg
            )
            mainLooperHandler.post {
                notifyAdultConfirmInProgress(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        if (AuthV4Account.playerInfo == null) {
            val errMsg = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                errMsg
            )
            mainLooperHandler.post {
                notifyAdultConfirmNeedSignIn(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        // The view is built on whatever activity is most recent at this moment.
        AdultConfirmView(
            HiveActivity.recentActivity,
            AdultConfirmCallback(
                fApiName = fApiName,
                originListener = listener
            )
        ).let {
            it.show()
        }
    }

    fun showAgeRangeUpdatePermission(description: String, listener: AuthV4.AuthV4GetAgeRangeListener) {
        LoggerImpl.d("[AuthV4] showAgeRangeUpdatePermission")
        // A fresh main-thread scope is made on each call, so nothing here cancels an earlier
        // request.
        CoroutineScope(Dispatchers.Main).launch {
            ageRangeUpdatePermission(description, listener)
        }
    }

    fun showChatbotInquiry(
        additionalInfo: String,
        listener: AuthV4.AuthV4ShowChatbotInquiryListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            val errMsg = "[showChatbotInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                errMsg
            )
            mainLooperHandler.post {
                notifyChatbotInquiryNotInitialized(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        // Only the HIVE provider entry counts. With no signed-in player, providerInfo is null and
        // the chatbot opens without fetching a session.
        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)

        val membershipToken = AuthV4ProviderHive.membershipSession

        // A HIVE player without a membership session fetches it before showing the chatbot.
        if (null != providerInfo && membershipToken.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { apiResult ->
                onMembershipSessionResult(fApiName, additionalInfo, listener, apiResult)
            }
        } else {
            internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }

    fun showConflictSelection(
        currentPlayerData: Map<String, Any?>?,
        conflictPlayerData: Map<String, Any?>?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        // Listener.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        // AuthV4 check.
        if (!isSetup) {
            val errMsg = "[showConflictSelection] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // In-Progress.
        if (isInProgressSign) {
            val errMsg = "[showConflictSelection] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // CurrentPlayerInfo.
        val currentPlayerInfo = AuthV4Account.playerInfo
        if (null == currentPlayerInfo) {
            val errMsg = "[showConflictSelection] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // Unlike selectConflict, a guest conflict player is accepted here.
        val recentConflictPlayerInfo = AuthV4Impl.recentConflictPlayerInfo
        if (null == recentConflictPlayerInfo) {
            val errMsg = "[showConflictSelection] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // One map is enough. Which view is shown depends on which player ids the maps match.
        if (currentPlayerData == null && conflictPlayerData == null) {
            val errMsg = "[showConflictSelection] currentPlayerData, conflictPlayerData is null."
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        val recentConflictProviderInfo = if (!recentCustomSignInAuthKey.isNullOrBlank()) {
            recentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        } else {
            recentConflictPlayerInfo.providerInfoData.values.firstOrNull()
        }
        if (null == recentConflictProviderInfo) {
            val errMsg = "[showConflictSelection] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }
        // Read before the flag is set, so the callback gets the provider of the conflict account
        // chosen above.
        val providerType = recentConflictProviderInfo.providerType

        // Start Job.
        isInProgressSign = true

        val did = HiveLifecycle.did
        val postData: JSONObject = JSONObject().putCI()

        try {
            var currentPlayerInfoJson: JSONObject? = null
            var conflictPlayerInfoJson: JSONObject? = null
            currentPlayerData?.let {
                // A missing or non-Long player_id throws here and is reported as
                // AuthV4JsonException by the catch below. A map whose id matches neither player is
                // ignored.
                val playerIdInData = it["player_id"] as Long
                if (currentPlayerInfo.playerId == playerIdInData) {
                    currentPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                } else if (recentConflictPlayerInfo.playerId == playerIdInData) {
                    conflictPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                }
            }
            // Runs after currentPlayerData, so if both maps carry the same player id, this map's
            // JSON wins.
            conflictPlayerData?.let {
                val playerIdInData = it["player_id"] as Long
                if (currentPlayerInfo.playerId == playerIdInData) {
                    currentPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                } else if (recentConflictPlayerInfo.playerId == playerIdInData) {
                    conflictPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                }
            }

            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
            postData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.getPlatform())
            postData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            postData.put(HiveKeys.KEY_country, Android.getCountry())
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

            // Both players known gives "bs", only the current player gives "bind", only the
            // conflict player gives "switch". For example, one map holding the conflict player's
            // id and one holding an unrelated id gives "switch".
            when {
                currentPlayerInfoJson != null && conflictPlayerInfoJson != null -> {
                    postData.put(HiveKeys.KEY_view_id, "bs")
                }

                currentPlayerInfoJson != null && conflictPlayerInfoJson == null -> {
                    postData.put(HiveKeys.KEY_view_id, "bind")
                }

                currentPlayerInfoJson == null && conflictPlayerInfoJson != null -> {
                    postData.put(HiveKeys.KEY_view_id, "switch")
                }

                else -> {
                    // Reached when neither map matched a known player id. The catch turns it into
                    // a -1 AuthV4JsonException.
                    throw Exception("currentPlayerData and conflictPlayerData are invalid.")
                }
            }

            // The current player's entry, when present, always comes before the conflict player's.
            val dataJsonArray = JSONArray()
            currentPlayerInfoJson?.let { dataJsonArray.put(it) }
            conflictPlayerInfoJson?.let { dataJsonArray.put(it) }
            postData.put(HiveKeys.KEY_data, dataJsonArray)
        } catch (exception: Exception) {
            if (Configuration.useLog) {
                exception.printStackTrace()
            }

            val errMsg = "[selectLogin] invalid post data: $exception"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            AuthV4Impl.onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4JsonException,
                    errMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }

        // The request body is serialized once here and handed to the callback as a string.
        val postDataStr = postData.toString()

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ConflictSelectionCallback(
                postData = postDataStr,
                providerType = providerType,
                originListener = listener,
                fApiName = fApiName
            )
        )
    }
}
