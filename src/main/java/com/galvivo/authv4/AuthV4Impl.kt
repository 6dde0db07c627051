package com.galvivo.authv4

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHashedDiListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.UiLifecycle
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Process-wide holder of the AuthV4 state flags and listeners; the flags are plain vars with no
 * locking, so changes to them are only as ordered as the threads that touch them.
 */
object AuthV4Impl: HiveAuthV4 {

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the work started
     * on this context.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    private val setupScope = CoroutineScope(defaultDispatcher)

    internal var isInProgressSetup = false
    internal var isInProgressSign = false

    private var isInProgressDeletePlayerId = false

    internal var isSetup = false
    internal var isAutoSignIn = false

    internal var isInProgressTerms: AtomicBoolean = AtomicBoolean(false)

    private var checkProviderListener: AuthV4CheckProviderListener? = null
    private var idpList = ArrayList<ProviderType>()
    internal var recentCustomSignInAuthKey: String? = null
    internal var recentConflictPlayerInfo: PlayerInfo? = null
    internal  var recentIdentity: IdentityVerification.Identity? = null
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    /**
     * Listener callbacks are posted through this handler so that callers receive them on the main
     * thread.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    private fun notifyBlacklistEmpty(
        apiName: String,
        api: ResultAPI,
        listener: AuthV4.AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            apiName,
            api.toString()
        )
        listener.onAuthV4Maintenance(api, null)
    }

    private fun notifyBlacklistNeedSignIn(
        message: String,
        apiName: String,
        listener: AuthV4.AuthV4MaintenanceListener
    ) {
        val api = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            apiName,
            api.toString()
        )
        listener.onAuthV4Maintenance(api, null)
    }

    private fun onBlacklistResponse(
        isDialog: Boolean,
        listener: AuthV4.AuthV4MaintenanceListener,
        apiName: String,
        resultApi: ResultAPI,
        blacklist: Blacklist,
        maintenanceInfo: AuthV4.AuthV4MaintenanceInfo?
    ) {

        // On a failed blacklist request the server result and any maintenance info are dropped,
        // and the caller gets a generic network error (-5) with no list.
        if (resultApi.isFailure) {
            mainLooperHandler.post {
                listener.onAuthV4Maintenance(
                    ResultAPI(
                        -5,
                        ResultAPI.Code.AuthV4NetworkError,
                        ""
                    ), null
                )
            }
            return
        }

        // A single maintenance entry is wrapped in a one-element list to match the listener
        // signature.
        if (maintenanceInfo != null) {
            val list = ArrayList<AuthV4MaintenanceInfo>()
            list.add(maintenanceInfo)

            if (isDialog) {

                // The dialog path does not post through mainLooperHandler; the callback runs on
                // whatever thread the dialog listener uses.
                AuthV4Network.showBlacklistDialog(
                    blacklist.response,
                    resultApi,
                    object : AuthV4.AuthV4MaintenanceListener {
                        override fun onAuthV4Maintenance(
                            result: ResultAPI,
                            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?
                        ) {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
                            // The dialog's own result is forwarded, but its info argument is
                            // ignored in favour of the list built above.
                            listener.onAuthV4Maintenance(result, list)
                        }
                    }
                )

            } else {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(
                        AuthV4.TAG,
                        apiName,
                        resultApi.toString()
                    )
                    listener.onAuthV4Maintenance(resultApi, list)
                }
            }
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(
                    AuthV4.TAG,
                    apiName,
                    resultApi.toString()
                )
                listener.onAuthV4Maintenance(resultApi, null)
            }
        }

    }

    /**
     * Stores the detected emulator name and cause, and sends an analytics log only when they
     * differ from the stored values. An unchanged name and cause send nothing. Exceptions from
     * detection are printed and swallowed.
     */
    internal fun checkEmulator() {
        val storedEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val storedCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity = HiveActivity.recentActivity
        val detector = EmulatorDetector(activity)
        try {
            val emulator = detector.checkEmulator()
            // With logging enabled, every detection copies the cause to the clipboard and shows
            // the name in a toast.
            if (emulator != null && Configuration.useLog) {
                Android.runOnMainThread {
                    Android.copyToClipboard(activity, "EmulatorDetector", emulator.cause)
                    Toast.makeText(activity, emulator.emulatorName, Toast.LENGTH_LONG).show()
                }
            }

            if (storedEmulatorName.isEmpty() && emulator != null) {
                // first detection on this device
                val emulatorName = emulator.emulatorName
                val cause = emulator.cause
                Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                return
            }

            // When nothing is detected now, the stored name is kept and only the cause is cleared.
            // A later detection under the same name then counts as a cause change and is logged
            // again.
            if (storedEmulatorName.isNotEmpty() && emulator == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(storedEmulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", storedEmulatorName)
                return
            }

            if (storedEmulatorName.isNotEmpty() && emulator != null) {
                // With the same name, a log is sent only if the cause changed. With a different
                // name, both values are replaced.
                if (storedEmulatorName == emulator.emulatorName) {
                    if (storedCause != emulator.cause) {
                        val cause = emulator.cause
                        Property.INSTANCE.setValue("EmulatorCause", cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(storedEmulatorName, cause)
                    }
                } else {
                    val emulatorName = emulator.emulatorName
                    val cause = emulator.cause
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, cause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The callback runs once on every path: straight away when there is no GDPR policy, the
     * request fails, or the URL is blank; otherwise after the agreement page closes.
     */
    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR") { resultApi: ResultAPI, getPolicy: GetPolicy ->
            if (resultApi.isSuccess && getPolicy.response.isPolicy && getPolicy.response.url.isNotBlank()) {
                val postObject = JSONObject().putCI()
                try {
                    postObject.put(HiveKeys.KEY_uid, getPolicy.response.idpUserId)
                } catch (e: Exception) {
                    // If the uid cannot be put into the post data, the agreement page is skipped
                    // and the flow continues.
                    LoggerImpl.w(AuthV4.TAG, "[signIn] invalid post data. $e")
                    callback()
                    return@getPolicy
                }
                val postData = postObject.toString()
                HiveUiActivity.launch(HiveActivity.recentActivity, object : UiLifecycle() {
                    override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        // the agreement page receives the uid as post data; the flow goes on once it closes
                        AuthV4WebViewDialog(activity, getPolicy.response.url, postData) {
                            activity.finish()
                            callback()
                        }.show()
                    }
                })
            } else {
                callback()
            }
        }
    }

    private fun notifyMaintenanceEmpty(
        apiName: String,
        api: ResultAPI,
        listener: AuthV4.AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            apiName,
            api.toString()
        )
        listener.onAuthV4Maintenance(api, null)
    }

    private fun onMaintenanceChecked(
        isDialog: Boolean,
        apiName: String,
        listener: AuthV4.AuthV4MaintenanceListener,
        resultApi: ResultAPI,
        getMaintenance: GetMaintenance,
        maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>
    ) {

        // The funnel log is sent on every check, including failed ones.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // A failed check still passes the list it was given, which may be empty.
        if (!resultApi.isSuccess) {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(
                    AuthV4.TAG,
                    apiName,
                    resultApi.toString()
                )
                listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
            }
            return
        }

        // Entries are shown one at a time starting at index 0. The listener is notified once,
        // after the last entry is dismissed.
        if (isDialog && maintenanceInfoList.isNotEmpty()) {
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceInfoList,
                    object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss(action: MaintenanceDialog.DismissAction) {
                            mainLooperHandler.post {
                                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                                listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
                            }
                        }
                    }
                )
            )
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(
                    AuthV4.TAG,
                    apiName,
                    resultApi.toString()
                )
                listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
            }
        }
    }

    // Runs the app update flow for the entry at index, then moves on to the next entry.
    internal fun createMaintenanceRunnable(
        index: Int,
        maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>,
        listener: MaintenanceDialog.OnDismissListener
    ): Runnable {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        return Runnable {
            // The entry is read when the runnable runs, not when it is created, so the list must
            // not shrink in between.
            val maintenanceInfo = maintenanceInfoList[index]
            // When the update flow handles the entry, its dialog is skipped.
            AppUpdate.launchAppUpdateFlow(AppUpdate.appUpdateType(maintenanceInfo)) { isHandled: Boolean ->
                if (isHandled) {
                    val nextIndex = index + 1
                    if (maintenanceInfoList.size > nextIndex) {
                        mainLooperHandler.post(createMaintenanceRunnable(nextIndex, maintenanceInfoList, listener))
                    } else {
                        // If the last entry was handled by the update flow, the listener gets an
                        // empty DismissAction rather than one from a dialog.
                        listener.onDismiss(object : MaintenanceDialog.DismissAction {})
                    }
                } else {
                    // An unhandled entry shows its MaintenanceDialog inside a fresh
                    // HiveUiActivity, which is finished before moving on.
                    HiveUiActivity.launch(HiveActivity.recentActivity, object : UiLifecycle() {
                        override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            val info = maintenanceInfoList[index]
                            MaintenanceDialog(activity, info, getMaintenanceActionType(info.action)) { dismissAction ->
                                activity.finish()
                                val nextIndex = index + 1
                                if (maintenanceInfoList.size > nextIndex) {
                                    mainLooperHandler.post(
                                        createMaintenanceRunnable(nextIndex, maintenanceInfoList, listener)
                                    )
                                } else {
                                    listener.onDismiss(dismissAction)
                                }
                            }.show()
                        }
                    })
                }
            }
        }
    }

    /**
     * Success and AuthV4InvalidSession are both treated as deleted: the local player info is
     * removed and the listener gets a default ResultAPI.
     */
    private fun onDeleteStoredPlayerIdResult(
        playerId: Long,
        listener: AuthV4.AuthV4DeletePlayerIdListener?,
        resultApi: ResultAPI,
        signOut: SignOut?
    ) {
        if (resultApi.code == ResultAPI.Code.Success || resultApi.code == ResultAPI.Code.AuthV4InvalidSession) {
            LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
            AuthV4Account.removePlayerInfoList(playerId)
            listener?.onAuthV4DeletePlayerId(ResultAPI())
        } else {
            listener?.onAuthV4DeletePlayerId(resultApi)
        }
        // The in-progress flag is cleared only after the listener has been called.
        isInProgressDeletePlayerId = false
    }

    /**
     * A null provider means a custom provider, keyed by customAuthKey. Every path clears
     * isInProgressSign before onDisconnectFinish.
     */
    private fun onDisconnectResult(
        provider: ProviderType?,
        playerInfo: PlayerInfo,
        customAuthKey: String?,
        apiName: String,
        listener: AuthV4DisconnectListener,
        resultApi: ResultAPI,
        disconnect: Disconnect
    ) {
        if (resultApi.isSuccess) {
            if (provider != null) {
                // Local player info is rewritten before the provider logout. A missing adapter
                // below still leaves the provider removed locally.
                playerInfo.providerInfoData.remove(provider)
                AuthV4Account.writePlayerInfo(playerInfo)

                val providerAdapter = AuthV4ProviderAdapter.getInstance(provider)
                if (providerAdapter == null) {
                    val errorMsg = "[disconnect] this provider type is invalid. : $provider"
                    LoggerImpl.w(AuthV4.TAG, errorMsg)
                    isInProgressSign = false

                    // An unknown provider is reported as CommonLibraryMissing (-13) even though
                    // the server disconnect succeeded.
                    val providerNotFound = ResultAPI(
                        -13, ResultAPI.Code.CommonLibraryMissing,
                        errorMsg
                    )
                    onDisconnectFinish(providerNotFound, apiName, listener)
                } else {
                    // disconnect provider
                    providerAdapter.logout(
                        object : AuthV4ProviderAdapter.ProviderLogoutListener {
                            override fun onLogout(result: ResultAPI) {
                                isInProgressSign = false
                                // The logout result is not reported; the caller gets the server's
                                // disconnect result.
                                onDisconnectFinish(resultApi, apiName, listener)
                            }
                        }
                    )
                }
            } else {
                playerInfo.customProviderInfoData.remove(customAuthKey)
                AuthV4Account.writePlayerInfo(playerInfo)

                isInProgressSign = false
                onDisconnectFinish(resultApi, apiName, listener)
            }
        } else {
            // For -12 the blacklist dialog is shown, and its result replaces the original error.
            if (resultApi.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    disconnect.response,
                    resultApi,
                    object : AuthV4.AuthV4MaintenanceListener {
                        override fun onAuthV4Maintenance(
                            result: ResultAPI,
                            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?
                        ) {
                            isInProgressSign = false
                            onDisconnectFinish(result, apiName, listener)
                        }
                    }
                )
            } else {
                isInProgressSign = false
                onDisconnectFinish(resultApi, apiName, listener)
            }
        }
    }

    private fun onHashedDiResult(
        listener: AuthV4GetHashedDiListener,
        resultApi: ResultAPI,
        hashedDi: String?
    ) {
        // Each call creates a new Main-dispatcher scope; nothing cancels it.
        CoroutineScope(Dispatchers.Main).launch {
            listener.onAuthV4GetHashedDi(resultApi, hashedDi)
        }
    }

    private fun getMaintenanceActionType(actionType: AuthV4MaintenanceActionType): MaintenanceActionType {

        // The when is exhaustive with no else branch, so a new AuthV4MaintenanceActionType value
        // must be mapped here or this will not compile.
        return when (actionType) {
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceActionType.UNDEFINED
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.EXIT -> MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.DONE -> MaintenanceActionType.DONE
        }
    }

    /**
     * These profile helpers call the listener directly on the calling thread with no data. Only
     * onProfileFetched posts to the main thread.
     */
    private fun notifyProfileResult(apiName: String, api: ResultAPI, listener: AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
        listener.onAuthV4GetProfile(api, null)
    }

    private fun notifyProfileResultWithoutData(apiName: String, api: ResultAPI, listener: AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
        listener.onAuthV4GetProfile(api, null)
    }

    private fun notifyProfileResultNoPlayer(apiName: String, api: ResultAPI, listener: AuthV4GetProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
        listener.onAuthV4GetProfile(api, null)
    }

    /**
     * Only the entry whose playerId matches the given player is written to local storage. The
     * listener still receives the full result, and receives it on failure too.
     */
    private fun onProfileFetched(playerInfo: PlayerInfo, apiName: String, listener: AuthV4GetProfileListener, resultApi: ResultAPI, result: ArrayList<AuthV4.ProfileInfo>?) {
        if (resultApi.isSuccess && result != null) {
            // If no entry matches, local data is left unchanged.
            val profileInfo = result.firstOrNull { playerInfo.playerId == it.playerId }
            if (profileInfo != null) {
                playerInfo.playerName = profileInfo.playerName
                playerInfo.playerImageUrl = profileInfo.playerImageUrl
                AuthV4Account.writePlayerInfo(playerInfo)
            }
        }
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            listener.onAuthV4GetProfile(resultApi, result)
        }
    }

    private fun notifyProviderFriendsResult(
        apiName: String,
        api: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        type: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
        listener.onGetProviderFriendsList(api, type, null)
    }

    private fun notifyProviderFriendsEmpty(
        apiName: String,
        api: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        type: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
        listener.onGetProviderFriendsList(api, type, null)
    }

}
