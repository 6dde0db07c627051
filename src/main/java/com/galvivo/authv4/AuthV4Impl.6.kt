package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AgeGateListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.agegate.AgeGateCheck
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.resumeIfActive
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import com.galvivo.protocol.authv4.SignOut
import kotlinx.coroutines.suspendCancellableCoroutine

object AuthV4Impl : HiveAuthV4 {
    /** AuthV4 setup이 완료되었는지 확인하는 변수 */
    internal var isSetup: Boolean = false
    /**
     * Blocks a second connect or connectWithAuthKey while one is still waiting on its callbacks.
     * signInProvider neither reads nor sets it.
     */
    internal var isInProgressSign: Boolean = false
    /**
     * Kept apart from isInProgressSign, so a pending player deletion and a pending connect do not
     * block each other.
     */
    private var isInProgressDeletePlayerId: Boolean = false

    /**
     * Used to deliver listener callbacks on the main thread, even for errors found before any
     * network call.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    internal fun signInProvider(fApiName: String, providerType: ProviderType, listener: AuthV4SignInListener) {
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        // An unknown provider type is reported as CommonLibraryMissing (-13), the same code as a
        // missing library.
        if (providerAdapter == null) {
            val message = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                message
            )
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }
        providerAdapter.login(object : AuthV4ProviderAdapter.LoginCallback {
            override fun onFinish(resultApi: ResultAPI, providerInfo: ProviderInfo?) {
                // A null providerInfo ends the flow with the adapter's result unchanged.
                if (resultApi.code != ResultAPI.Code.Success || providerInfo == null) {
                    onSignInFinish(resultApi, null, fApiName, listener)
                    return
                }
                AuthV4Network.signIn(providerInfo) { signInResult, playerInfo ->
                    if (signInResult.isFailure || playerInfo == null) {
                        onSignInFinish(signInResult, null, fApiName, listener)
                    } else {
                        // The profile result is ignored here, so a profile failure never fails
                        // sign-in. The listener still waits for getProfile to answer.
                        uploadProfile(playerInfo, providerAdapter) {
                            onSignInFinish(signInResult, playerInfo, fApiName, listener)
                        }
                    }
                }
            }
        })
    }

    /**
     * Suspends until the Funtap module reports back. It resumes through resumeIfActive, so a
     * cancelled caller is not resumed.
     */
    internal suspend fun startFuntapInspection(apiName: String): ResultAPI =
        suspendCancellableCoroutine { continuation ->
            val funtap = HiveModuleManager.getHiveModule(ProviderFuntap::class.java.name) as? ProviderFuntap
            if (funtap == null) {
                LoggerImpl.w(AuthV4.TAG, "startFuntapInspection() library missing")
                continuation.resumeIfActive(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "Funtap library missing."
                    )
                )
            } else {
                funtap.checkUserInfoComplete(apiName, object : ProviderFuntap.CheckUserInfoCompleteListener {
                    override fun onComplete(resultApi: ResultAPI) {
                        continuation.resumeIfActive(resultApi)
                    }
                })
            }
        }

    /**
     * Only calls getProfile and forwards its result. profileInfo is not used.
     */
    private fun uploadProfile(
        playerInfo: PlayerInfo,
        providerAdapter: AuthV4ProviderAdapter,
        callback: (ResultAPI) -> Unit
    ) {
        providerAdapter.getProfile(object : AuthV4ProviderAdapter.ProfileCallback {
            override fun onFinish(resultApi: ResultAPI, profileInfo: ProfileInfo?) {
                callback(resultApi)
            }
        })
    }

    override fun checkAgeGate(useCloseButton: Boolean, listener: AuthV4AgeGateListener) {
        LoggerImpl.d("[AuthV4] checkAgeGate")
        if (isSetup) {
            // Uses HiveActivity.recentActivity as the host for the age gate.
            AgeGateCheck.show(HiveActivity.recentActivity, useCloseButton, listener)
        } else {
            val message = "[checkAgeGate] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            listener.onAuthV4AgeGate(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    message
                ),
                null
            )
        }
    }

    override fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // Name of the public caller, used only in callback logs.
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }
        if (!isSetup) {
            val message = "[checkMaintenance] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            // Posted rather than called directly, so even this immediate error reaches the
            // listener asynchronously on the main thread.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, null)
            }
            return
        }
        AuthV4Network.Provision.getMaintenance { resultAPI, getMaintenance, maintenanceInfo ->
            if (isShow && !resultAPI.isSuccess && maintenanceInfo?.isNotEmpty() == true) {
                AuthV4Dialog.showMaintenance(
                    apiName,
                    resultAPI,
                    listener,
                    getMaintenance,
                    maintenanceInfo
                )
            } else {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultAPI.toString())
                listener.onAuthV4Maintenance(resultAPI, maintenanceInfo)
            }
        }
    }

    override fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // Read before the checks but only used to require sign-in. The request below reads
        // AuthV4Account.playerInfo again.
        val playerInfo = AuthV4Account.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            val message = "[checkBlacklist] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, null)
            }
            return
        }
        if (playerInfo == null) {
            val message = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(AuthV4.TAG, message)
            mainLooperHandler.post {
                val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, null)
            }
            return
        }
        AuthV4Network.blacklist(AuthV4Account.playerInfo) { resultAPI, blacklistInfo, playerInfo ->
            if (isShow && !resultAPI.isSuccess && blacklistInfo != null) {
                // Any player info returned with the blacklist result is saved, both as the current
                // player and in the stored list, before the dialog opens.
                playerInfo?.let {
                    AuthV4Account.writePlayerInfo(it)
                    AuthV4Account.writePlayerInfoList(it)
                }
                AuthV4Dialog.showBlacklistInfoDialog(apiName, resultAPI, listener, blacklistInfo)
            } else {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultAPI.toString())
                listener.onAuthV4Maintenance(resultAPI, blacklistInfo)
            }
        }
    }

    override fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
        if (!isSetup) {
            var message = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            onCheckProviderFinish(resultApi, null, apiName, listener)
            return
        }
        if (providerType == null) {
            var message = "[checkProvider] ProviderType is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidProviderType,
                message
            )
            onCheckProviderFinish(resultApi, null, apiName, listener)
            return
        }
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val message = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                message
            )
            onCheckProviderFinish(resultApi, null, apiName, listener)
            return
        }
        providerAdapter.login(object : AuthV4ProviderAdapter.LoginCallback {
            override fun onFinish(resultApi: ResultAPI, providerInfo: ProviderInfo?) {
                // Only the provider login runs; no server call is made. providerInfo is passed on
                // only for a successful login with data.
                if (resultApi.code == ResultAPI.Code.Success && providerInfo != null) {
                    onCheckProviderFinish(resultApi, providerInfo, apiName, listener)
                } else {
                    onCheckProviderFinish(resultApi, null, apiName, listener)
                }
            }
        })
    }

    @Synchronized
    override fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            var message = "[connect] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        if (providerType == null) {
            var message = "[connect] ProviderType is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidProviderType,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        // Checked before playerInfo, so an in-progress flow wins over "need sign in".
        if (isInProgressSign) {
            var message = "[connect] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        if (playerInfo == null) {
            var message = "[connect] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        // A provider that already has an entry in providerInfoData must be disconnected before it
        // can be connected again.
        if (playerInfo.providerInfoData[providerType] != null) {
            var message = "[connect] this provider type is already connected, disconnect first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            val message = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)
            isInProgressSign = false
            val resultApi = ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        // Set only after every check has passed. Each early return above leaves the flag
        // untouched. The lock covers just this check-then-set; the callbacks below run outside it.
        isInProgressSign = true
        providerAdapter.login(object : AuthV4ProviderAdapter.LoginCallback {
            override fun onFinish(resultApi: ResultAPI, loginProviderInfo: ProviderInfo?) {
                // Every login failure clears the flag before reporting, so the next connect is not
                // refused.
                if (resultApi.code != ResultAPI.Code.Success) {
                    isInProgressSign = false
                    onConnectFinish(resultApi, null, apiName, listener)
                    return
                }

                if (loginProviderInfo == null) {
                    var message = "[connect] login provider is null."
                    LoggerImpl.e(AuthV4.TAG, message)
                    isInProgressSign = false
                    val resultApi = ResultAPI(
                        -7,
                        ResultAPI.Code.AuthV4UnKnown,
                        message
                    )
                    onConnectFinish(resultApi, null, apiName, listener)
                    return
                }

                val request = AuthV4Request().apply {
                    this.providerInfo = loginProviderInfo
                }

                // Uses the playerInfo captured at call time, not a fresh read.
                AuthV4Network.connect(playerInfo, request) { resultApi, conflictPlayer ->
                    if (resultApi.code == ResultAPI.Code.AuthV4DuplicateAccount) {
                        if (conflictPlayer != null) {
                            AuthV4Account.writeConflictPlayerInfo(conflictPlayer)

                            // The flag is cleared on the main thread, just before the conflict
                            // callback.
                            mainLooperHandler.post {
                                isInProgressSign = false
                                listener.onAuthV4ConflictAccount()
                            }
                        } else {
                            // A duplicate-account result without conflict data is reported as
                            // AuthV4UnKnown (-7).
                            var message = "[connect] conflict is null."
                            LoggerImpl.e(AuthV4.TAG, message)
                            val responseAPI = ResultAPI(
                                -7,
                                ResultAPI.Code.AuthV4UnKnown,
                                message
                            )
                            onConnectFinish(responseAPI, null, apiName, listener)
                        }
                        // Skips the generic onConnectFinish below.
                        return@connect
                    }

                    // For any result other than duplicate account, conflictPlayer is passed
                    // through as received, possibly null.
                    onConnectFinish(resultApi, conflictPlayer, apiName, listener)
                }
            }
        })
    }

    @Synchronized
    override fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            var message = "[connectWithAuthKey] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        // Rejects null, empty and whitespace-only keys.
        if (authKey.isNullOrBlank()) {
            val message = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
            // The key text appears only in the wL message; the wR line leaves it out.
            LoggerImpl.wL(AuthV4.TAG, message)
            LoggerImpl.wR(AuthV4.TAG, "[connectWithAuthKey] this AUTH KEY is invalid.")
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidParam,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        if (isInProgressSign) {
            var message = "[connectWithAuthKey] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        if (playerInfo == null) {
            var message = "[connectWithAuthKey] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                message
            )
            onConnectFinish(resultApi, null, apiName, listener)
            return
        }

        // Set before handing off to internalCustomConnect, which runs the connect request for this
        // key.
        isInProgressSign = true
        internalCustomConnect(playerInfo, authKey, apiName, listener)
    }

    @Synchronized
    override fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?) {
        if (!isSetup) {
            val message = "[deleteStoredPlayerId] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val resultAPI = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )

            // Unlike checkMaintenance, these results are delivered synchronously on the calling
            // thread. A null listener gets nothing.
            listener?.onAuthV4DeletePlayerId(resultAPI)
            return
        }

        if (isInProgressDeletePlayerId) {
            val message = "[deleteStoredPlayerId] Sign is already in progress"
            LoggerImpl.w(AuthV4.TAG, message)

            val resultAPI = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                message
            )

            listener?.onAuthV4DeletePlayerId(resultAPI)
            return
        }

        // The player must be in the stored list. Otherwise this is a session failure (-9) and
        // nothing is removed.
        val playerInfo = AuthV4Account.readPlayerInfoList(playerId)
        if (playerInfo == null) {
            val message = "[deleteStoredPlayerId] Invalid account session."
            LoggerImpl.w(AuthV4.TAG, message)

            val resultAPI = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4SessionProcessingFail,
                message
            )

            listener?.onAuthV4DeletePlayerId(resultAPI)
            return
        }

        //삭제하는 playerId가 현재 playerId일 경우 로컬 목록에서만 삭제
        val currentPlayerInfo = AuthV4Account.readPlayerInfo()
        // The current player is only dropped from the local list. No signOut is sent, and success
        // is reported at once.
        val isCurrentPlayer = currentPlayerInfo != null && currentPlayerInfo.playerId == playerId

        if (isCurrentPlayer) {
            LoggerImpl.d("[deleteStoredPlayerId] isCurrentPlayer : $isCurrentPlayer")
            AuthV4Account.removePlayerInfoList(playerId)

            listener?.onAuthV4DeletePlayerId(ResultAPI())
            return
        }

        // Set only for the network path. It is cleared in the callback whatever the result.
        isInProgressDeletePlayerId = true
        AuthV4Network.signOut(playerInfo) { resultApi: ResultAPI, signOut: SignOut? ->
            if (resultApi.code == ResultAPI.Code.Success || resultApi.code == ResultAPI.Code.AuthV4InvalidSession) {
                LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
                AuthV4Account.removePlayerInfoList(playerId)
            }
            isInProgressDeletePlayerId = false
            listener?.onAuthV4DeletePlayerId(resultApi)
        }
    }

    @Synchronized
    override fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        // Forwards the provider's value to the overload. A null providerType passes null.
        disconnect(providerType?.value, listener)
    }

}
