package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AgeGateListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetAgeRangeListener
import com.galvivo.AuthV4.AuthV4GetHashedDiListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4PlayerIdListListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.AuthV4StorePlayerIdListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.AuthV4InProgress
import com.galvivo.ResultAPI.Code.AuthV4InvalidProviderType
import com.galvivo.ResultAPI.Code.AuthV4NeedSignIn
import com.galvivo.ResultAPI.Code.AuthV4NotInitialized
import com.galvivo.ResultAPI.Code.AuthV4ProviderAlreadyDisconnected
import com.galvivo.ResultAPI.Code.AuthV4SessionExist
import com.galvivo.ResultAPI.Code.AuthV4SessionNotExist
import com.galvivo.ResultAPI.Code.AuthV4SessionProcessingFail
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AdultConfirmView
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.MaintenanceExtraButton
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.authv4.agegate.AgeGateCheck
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.core.resumeIfActive
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import com.galvivo.permission.PermissionImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl: HiveAuthV4 {

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * Each context pairs a dispatcher with one SupervisorJob created here. Every CoroutineScope
     * built from the context shares that job, so a coroutine that fails does not cancel the others
     * launched from the same context.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    /**
     * The guest, stored-player, provider and custom sign-in paths all launch their network flows
     * from this context.
     */
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * Used only by setup(); built on defaultDispatcher, so the setup steps run off the main thread
     * and one failing coroutine does not cancel the shared job.
     */
    private val setupScope = CoroutineScope(defaultDispatcher)

    internal var isInProgressSetup = false
    /**
     * Guard shared by sign-in, connect, disconnect, conflict, delete and sign-out: entry points
     * refuse with AuthV4InProgress (-3) while it is true. It is a plain var, so completion paths
     * must clear it on every outcome or later calls keep failing; paths that call signOut clear it
     * first because signOut itself refuses while it is set.
     */
    internal var isInProgressSign = false

    /**
     * Separate guard for deleteStoredPlayerId, so deleting a stored player neither blocks nor is
     * blocked by sign-in work; set just before the network sign-out and cleared in its callback.
     */
    private var isInProgressDeletePlayerId = false

    /**
     * Becomes true only in onSetupFinish after a successful setup; nothing in this object sets it
     * back to false, and almost every public call checks it first and answers AuthV4NotInitialized
     * (-7) while it is false.
     */
    internal var isSetup = false
    /**
     * Whether a stored player session existed when setup finished. A successful sign-out and
     * memoryReset clear it, the offline sign-in path sets it, and while it is true
     * setAutoLoginEnabled refuses to change the auto-login setting.
     */
    internal var isAutoSignIn = false

    /**
     * showTerms claims it with compareAndSet(false, true) so that two overlapping calls cannot
     * both open the terms screen; this object only sets it and never sets it back.
     */
    internal var isInProgressTerms: AtomicBoolean = AtomicBoolean(false)

    /**
     * Set through setCheckProviderListener, which accepts null to clear it, or through
     * setProviderChangedListener, which ignores null.
     */
    internal var checkProviderListener: AuthV4CheckProviderListener? = null
    /**
     * Replaced as a whole by processGetIDPList when the provider-list request succeeds;
     * processSignInType fails setup when it is still empty and no stored player exists.
     */
    internal var idpList = ArrayList<ProviderType>()

    /**
     * The providers the server enabled for this app, as received at setup.
     */
    fun getIdpList(): List<ProviderType> = idpList
    /**
     * Set only when a custom-key connect ends in a conflict. While it is non-blank,
     * selectConflict, resolveConflict and showConflictSelection look the conflicting link up in
     * customProviderInfoData instead of providerInfoData, and a conflict switch signs in again
     * with this key.
     */
    internal var recentCustomSignInAuthKey: String? = null
    /**
     * The other player returned with an AuthV4ConflictPlayer result by connect or custom connect,
     * or set through setRecentConflictPlayerInfo. Bind, switch, the no-adapter resolve path and
     * memoryReset clear it.
     */
    internal var recentConflictPlayerInfo: PlayerInfo? = null
    /**
     * Identity from the identity verification screen, kept only when no player is signed in; the
     * offline sign-in path clears it.
     */
    internal  var recentIdentity: IdentityVerification.Identity? = null
    /**
     * Receiver of the setup result from onSetupFinish and onSetupFail; while it is null those
     * results are dropped.
     */
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    /**
     * Most listener callbacks go through post on this handler, so they run on the main thread
     * after the current message finishes, even when the caller is already on the main thread.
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

    /**
     * Turns a blacklist check into one listener call. A failed request is reported first; a
     * blacklisted player, marked by a non-null maintenanceInfo, is shown in a dialog or reported
     * directly; a player who is not blacklisted gets resultApi with a null list.
     */
    private fun onBlacklistResponse(
        isDialog: Boolean,
        listener: AuthV4.AuthV4MaintenanceListener,
        apiName: String,
        resultApi: ResultAPI,
        blacklist: Blacklist,
        maintenanceInfo: AuthV4.AuthV4MaintenanceInfo?
    ) {

        // Every failure is replaced by AuthV4NetworkError with error code -5 and an empty message,
        // so the server's own code never reaches the listener.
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

        // The single entry is wrapped in a one-element list because the listener takes a list.
        if (maintenanceInfo != null) {
            val list = ArrayList<AuthV4MaintenanceInfo>()
            list.add(maintenanceInfo)

            if (isDialog) {

                // With a dialog, the listener receives the dialog's result, but the list it gets
                // is the one built above, not the dialog's own maintenanceInfo argument; this
                // callback is not posted here.
                AuthV4Network.showBlacklistDialog(
                    blacklist.response,
                    resultApi,
                    object : AuthV4.AuthV4MaintenanceListener {
                        override fun onAuthV4Maintenance(
                            result: ResultAPI,
                            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?
                        ) {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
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
            // Not blacklisted: resultApi passes through unchanged with a null list, posted to the
            // main thread like the other branches.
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
     * Detects an emulator and keeps its name and cause in Property under EmulatorDetector and
     * EmulatorCause, sending an analytics log only when the detection differs from what is stored.
     * Four cases log: first detection, detection stopped, same name with a new cause, and a
     * different name. Nothing stored and nothing detected, or the same name and cause again, log
     * nothing.
     */
    internal fun checkEmulator() {
        val storedEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val storedCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity = HiveActivity.recentActivity
        val detector = EmulatorDetector(activity)
        try {
            val emulator = detector.checkEmulator()
            // With logging enabled, a detected emulator's cause is copied to the clipboard and its
            // name shown in a toast on the main thread; this runs apart from the storage logic
            // below.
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

            // Once stored, the name is kept: a device no longer detected blanks only the cause and
            // logs the name with an empty cause. Since the stored cause is then empty, a later
            // detection of the same emulator counts as a cause change and logs again.
            if (storedEmulatorName.isNotEmpty() && emulator == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(storedEmulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", storedEmulatorName)
                return
            }

            // Both present: a new name replaces name and cause and logs; the same name logs only
            // when the cause text differs. For example stored ("A", "x") and detected ("A", "y")
            // rewrites only the cause and logs ("A", "y").
            if (storedEmulatorName.isNotEmpty() && emulator != null) {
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
     * Asks the server for a GDPR policy for this player. The agreement page opens only when the
     * request succeeds, a policy applies and its url is not blank; on every other path, including
     * a failure to build the post data, callback runs at once so the caller's flow goes on.
     */
    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR") { resultApi: ResultAPI, getPolicy: GetPolicy ->
            if (resultApi.isSuccess && getPolicy.response.isPolicy && getPolicy.response.url.isNotBlank()) {
                val postObject = JSONObject().putCI()
                try {
                    postObject.put(HiveKeys.KEY_uid, getPolicy.response.idpUserId)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "[signIn] invalid post data. $e")
                    callback()
                    return@getPolicy
                }
                val postData = postObject.toString()
                // the agreement page receives the uid as post data; the flow goes on once it closes
                HiveUiActivity.launch(HiveActivity.recentActivity, GdprAgreementLifecycle(getPolicy, postData, callback))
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

    /**
     * Reports a maintenance check. A failed request is posted with the list as received; with
     * isDialog and at least one entry, the entries are walked one by one through
     * createMaintenanceRunnable from index 0 and MaintenanceDismissListener gets control at the
     * end; otherwise the result and list are posted straight to the listener.
     */
    private fun onMaintenanceChecked(
        isDialog: Boolean,
        apiName: String,
        listener: AuthV4.AuthV4MaintenanceListener,
        resultApi: ResultAPI,
        getMaintenance: GetMaintenance,
        maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>
    ) {

        // Sent for every response, before the success check, so the funnel counts failed checks
        // too.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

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

        // An empty list has nothing to show, so isDialog alone opens nothing and the call falls
        // through to a direct callback.
        if (isDialog && maintenanceInfoList.isNotEmpty()) {
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceInfoList,
                    MaintenanceDismissListener(apiName, resultApi, listener, maintenanceInfoList)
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
            // Callers post index 0 only for a non-empty list, and the chain below posts index + 1
            // only while it is below size, so this lookup stays in range.
            val maintenanceInfo = maintenanceInfoList[index]
            // The update flow picks an update type from the entry; isHandled decides whether the
            // chain moves on without a screen or this entry is shown with MaintenanceLifecycle.
            AppUpdate.launchAppUpdateFlow(AppUpdate.appUpdateType(maintenanceInfo)) { isHandled: Boolean ->
                if (isHandled) {
                    val nextIndex = index + 1
                    // For a list of three handled entries, indices 0 and 1 each post the next
                    // runnable and index 2 ends with onDismiss.
                    if (maintenanceInfoList.size > nextIndex) {
                        mainLooperHandler.post(createMaintenanceRunnable(nextIndex, maintenanceInfoList, listener))
                    } else {
                        // If the last entry was handled by the update flow, the listener gets an
                        // empty DialogInterface rather than one from a dialog.
                        listener.onDismiss(object : DialogInterface {
                            override fun cancel() {}
                            override fun dismiss() {}
                        })
                    }
                } else {
                    // Not handled by the update flow: the maintenance screen receives the whole
                    // list, this index and the dismiss listener; this runnable posts no further
                    // entry itself.
                    HiveUiActivity.launch(HiveActivity.recentActivity, MaintenanceLifecycle(maintenanceInfoList, index, listener))
                }
            }
        }
    }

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
        isInProgressDeletePlayerId = false
    }

    /**
     * Applies a disconnect result. On success the provider link is removed from the player and
     * written to storage first, then a built-in provider is logged out, while a custom provider
     * needs no logout. isInProgressSign is cleared on every branch before onDisconnectFinish, on
     * the blacklist branch inside the dialog's callback.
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
                // The link is dropped and saved even if the adapter lookup below fails, so the
                // stored player matches the server's state.
                playerInfo.providerInfoData.remove(provider)
                AuthV4Account.writePlayerInfo(playerInfo)

                val providerAdapter = AuthV4ProviderAdapter.getInstance(provider)
                // At this point the link is already gone locally; the listener still receives
                // CommonLibraryMissing (-13) because no adapter exists for the type.
                if (providerAdapter == null) {
                    val errorMsg = "[disconnect] this provider type is invalid. : $provider"
                    LoggerImpl.w(AuthV4.TAG, errorMsg)
                    isInProgressSign = false

                    val providerNotFound = ResultAPI(
                        -13, ResultAPI.Code.CommonLibraryMissing,
                        errorMsg
                    )
                    onDisconnectFinish(providerNotFound, apiName, listener)
                } else {
                    // disconnect provider
                    providerAdapter.logout(
                        object : AuthV4ProviderAdapter.ProviderLogoutListener {
                            // The logout result is not used: the listener gets the server's
                            // resultApi, so a failed logout still reports a successful disconnect.
                            override fun onProviderLogoutListener(result: ResultAPI) {
                                isInProgressSign = false
                                onDisconnectFinish(resultApi, apiName, listener)
                            }
                        }
                    )
                }
            } else {
                // provider is null when disconnect(String?) could not map the name to a
                // ProviderType, so customAuthKey holds that name and is the key into
                // customProviderInfoData.
                playerInfo.customProviderInfoData.remove(customAuthKey)
                AuthV4Account.writePlayerInfo(playerInfo)

                isInProgressSign = false
                onDisconnectFinish(resultApi, apiName, listener)
            }
        } else {
            // Error code -12 opens the blacklist dialog, as in the sign-in paths, and the listener
            // then gets the dialog's result instead of resultApi.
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
        CoroutineScope(Dispatchers.Main).launch {
            listener.onAuthV4GetHashedDi(resultApi, hashedDi ?: "")
        }
    }

    /**
     * One-to-one copy between the public and the dialog's action enums. The when has no else
     * branch, so adding a constant to AuthV4MaintenanceActionType stops compilation until it is
     * mapped here.
     */
    private fun getMaintenanceActionType(actionType: AuthV4MaintenanceActionType): MaintenanceActionType {

        return when (actionType) {
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceActionType.UNDEFINED
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.EXIT -> MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.DONE -> MaintenanceActionType.DONE
        }
    }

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
     * Updates the stored name and image of the signed-in player from a profile response, then
     * posts the full result. On failure or a null list storage is untouched, but the listener is
     * still called with the same result and list.
     */
    private fun onProfileFetched(playerInfo: PlayerInfo, apiName: String, listener: AuthV4GetProfileListener, resultApi: ResultAPI, result: ArrayList<AuthV4.ProfileInfo>?) {
        if (resultApi.isSuccess && result != null) {
            // Only the entry whose id matches the signed-in player changes local data; other
            // entries just pass through. For example a request for [10, 20] while player 20 is
            // signed in writes only the name and image of 20.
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

    private fun getProviderFriendsListLambda112(
        fApiName: String,
        api: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        type: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
        listener.onGetProviderFriendsList(api, type, null)

        return
    }

    /**
     * Runs on the worker thread started by getProviderFriendsList and blocks it twice: first until
     * the provider's friend list arrives, then once per uid while that uid is mapped to player
     * ids. The merged map is reported on this thread, not on the main thread.
     */
    private fun resolveProviderFriends(
        latch: CountDownLatch,
        uidsRef: Ref.ObjectRef<ArrayList<String>>,
        info: PlayerInfo,
        type: ProviderType,
        listener: AuthV4ProviderFriendsListener,
        fApiName: String,
    ) {
        try {
            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
            // Released through the latch handed to ProviderFriendsListCallback. An interrupt is
            // only printed, and the method then goes on with whatever list the holder has.
            latch.await()

        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // The provider callback replaces the holder's list, so it is read only after the latch.
        val uids = uidsRef.element

        // An empty list ends here and the listener is not called.
        if (uids.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")


            return
        }

        // putAll replaces existing keys, so a key returned for two uids keeps the value from the
        // later response.
        val providerFriends = HashMap<String, Long>()
        val latchIdpUids = CountDownLatch(uids.size)

        val countDownUidsSize = uids.size

        // Uids are resolved one at a time: each request waits on the loop latch until its callback fires.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
        // Each one-count latch lives in the field AuthV4Network.GetIdpUidCountDown.loopLatch
        // rather than in a local, and the callback below reaches it through that field.
        run {
            var i = 0
            while (i < countDownUidsSize) {
                LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")

                LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")

                // The callback counts down both latches: latchIdpUids records one more finished
                // uid, and loopLatch releases the wait right after this call.
                AuthV4Network.getIdpUid(
                    info,
                    type,
                    uids[i]
                ) { apiIdp: ResultAPI, _: GetIdpUid, users: HashMap<String, Long> ->
                    LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")

                    if (users.isNotEmpty()) {
                        providerFriends.putAll(users)
                    }

                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiIdp.toString())

                    latchIdpUids.countDown()



                    AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()

                }
                try {
                    // The next uid is sent only after this one's callback, so the requests run one
                    // after another; three uids mean three round trips in sequence.
                    AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
                } catch (ie: InterruptedException) {
                    ie.printStackTrace()
                }

                // A new latch is installed after every wait, so the next request waits on one that
                // is not yet released.
                if (i < uids.size) AuthV4Network.GetIdpUidCountDown.loopLatch =
                    CountDownLatch(1)


                i++
            }
        }

        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            // Each loop pass waited for its callback, which counts this latch down before
            // releasing loopLatch, so after the loop the count is normally zero already and this
            // returns at once.
            latchIdpUids.await()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }

        // Reported as success whatever the getIdpUid results were; failures there are only logged,
        // and the map holds whatever answers came back.
        listener.onGetProviderFriendsList(
            ResultAPI(), type,
            providerFriends
        )

        return
    }

    private fun getStoredPlayerIdListLambda117(
        list: ArrayList<Long>?,
        listener: AuthV4PlayerIdListListener?
    ) {
        LoggerImpl.d(AuthV4.TAG, "getStoredPlayerIdList = $list")

        if (listener != null) {
            listener.onAuthV4GetPlayerIdList(ResultAPI(), list)
        }

        return
    }

    /**
     * Signs out the current session before a new sign-in only when neither keepSession nor silent
     * is set. A failing sign-out is logged and swallowed, so the caller's sign-in goes on.
     */
    internal suspend fun handleSignOutNeeded(keepSession: Boolean, silent: Boolean) {
        if (!keepSession && !silent) {
            LoggerImpl.d(AuthV4.TAG, "[handleSignOutNeeded] signOut provider session, before signIn.")

            try {
                // Suspends this coroutine until the sign-out listener resumes it, so the new
                // sign-in starts only after local data and provider sessions have been cleared.
                internalSignOutAwait()
            } catch (e: Throwable) {
                LoggerImpl.w(AuthV4.TAG, "[handleSignOutNeeded] internalSignOutAwait failure : $e")
            }
        }
    }

    /**
     * Sends the connect request after the provider login succeeded. Success saves the new link and
     * uploads the profile before reporting; a conflict saves the other player for the conflict
     * calls. isInProgressSign is cleared on each branch except the blacklist one, where the dialog
     * listener takes over.
     */
    internal fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")
        AuthV4Network.connect(
            localPlayerInfo, provider
        ) { api: ResultAPI, response: Connect, info: PlayerInfo? ->

            if (api.code == ResultAPI.Code.Success) {
                // The provider link is added and persisted before the profile upload.
                // isInProgressSign is cleared only once that upload calls back.
                // A copy: the provider's own info changes with its next login (checkProvider, sync).
                localPlayerInfo.providerInfoData[provider.idpType] = provider.myProviderInfo.run { ProviderInfo(providerType, providerUserId, providerAppId) }
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                uploadProfile(localPlayerInfo, provider,
                    {
                        isInProgressSign = false
                        onConnectFinish(api, info, fApiName, listener)
                    })

            } else if (api.code ==
                ResultAPI.Code.AuthV4UserInBlacklist

            ) {
                // The provider session is logged out before the dialog shows; the connect result
                // then reaches the caller through the dialog's listener.
                provider.logout(InternalConnectLogoutListener())
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalConnectMaintenanceListener(info, fApiName, listener)
                )
            } else if (api.code ==
                ResultAPI.Code.AuthV4ConflictPlayer
            ) {
                // Kept so resolveConflict, selectConflict and showConflictSelection can work with
                // the other player after this call returns.
                recentConflictPlayerInfo = info
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else {
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            }
        }
    }

    /**
     * Connects a custom auth key to the signed-in player without any provider login. It mirrors
     * internalConnect, but success reports without a profile upload and a conflict also keeps the
     * key.
     */
    private fun internalCustomConnect(
        localPlayerInfo: PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalCustomConnect]")
        AuthV4Network.customAuthConnect(
            localPlayerInfo, authKey
        ) { api: ResultAPI, response: CustomAuthConnect, info: PlayerInfo?, key: String? ->
            if (api.code == ResultAPI.Code.Success) {
                val idpUserId = response.response.idpUserId
                val idpId = response.response.idpId
                // Keyed by the server's idpId, not by the auth key; disconnect(String?) later
                // looks custom links up by name in this same map.
                localPlayerInfo.customProviderInfoData[idpId] = ProviderInfo(idpId, idpUserId)
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else if (api.code ==
                ResultAPI.Code.AuthV4UserInBlacklist
            ) {
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalCustomConnectMaintenanceListener(info, fApiName, listener)
                )
            } else if (api.code ==
                ResultAPI.Code.AuthV4ConflictPlayer
            ) {
                recentConflictPlayerInfo = info
                // Kept with the conflict player so the conflict calls read customProviderInfoData
                // and a switch signs in again with this key.
                recentCustomSignInAuthKey = key
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else {
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            }
        }
    }

    /**
     * Signs in with a custom auth key on ioDispatcher. Success requires a player and a provider
     * id, saves the player and any token, then uploads an empty profile for that provider; error
     * code -12 opens the blacklist dialog, -9 signs out before reporting, and anything else goes
     * straight to onSignInFinish.
     */
    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalCustomSignInProvider")
        CoroutineScope(ioDispatcher).launch { customAuthSignInIdp(
            authKey, player
        ) { api: ResultAPI, response: CustomAuthSignInIdp, info: PlayerInfo?, accessToken: String?, providerId: String? ->
            if (api.isSuccess && info != null && providerId != null) {
                AuthV4Account.writePlayerInfo(info)
                if (accessToken != null) {
                    AuthV4Account.writeToken(info.accessToken, accessToken)
                }

                // The upload result is only logged; onSignInFinish gets the sign-in result either
                // way, so a failed upload does not fail the sign-in.
                AuthV4Network.ProfileApi.upload(
                    info, providerId, "", ""
                ) { apiProfile: ResultAPI, _: Upload ->
                    LoggerImpl.d("[$providerId] uploadProfile: $apiProfile")

                    onSignInFinish(api, info, fApiName, listener)
                }
            } else if (api.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalCustomSignInMaintenanceListener(info, fApiName, listener)
                )
            } else if (api.errorCode == -9) {
                // Cleared first because signOut refuses with AuthV4InProgress while the flag is
                // set; the sign-out listener then reports the sign-in result.
                isInProgressSign = false
                signOut(InternalCustomSignOutListener(listener, api))
            } else onSignInFinish(api, info, fApiName, listener)
        } }
    }

    /**
     * Handles choosing the current player: the server moves the conflicting link onto the current
     * player, the link is saved locally, the conflict state is cleared, and the profile is
     * uploaded for that provider when an adapter exists.
     */
    private fun internalSelectConflictBind(
        localPlayerInfo: PlayerInfo,
        localRecentConflictPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        AuthV4Network.selectIdp(
            localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo
        ) { api: ResultAPI, select: SelectIdp, info: PlayerInfo ->
            if (api.isSuccess) {
                // Custom links are keyed by provider name and built-in ones by type, matching the
                // maps that the conflict calls read.
                if (conflictProviderInfo.providerType === ProviderType.CUSTOM) {
                    info.customProviderInfoData[conflictProviderInfo.providerName] =
                        conflictProviderInfo
                } else {
                    info.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
                }
                AuthV4Account.writePlayerInfo(info)
                recentConflictPlayerInfo = null
                recentCustomSignInAuthKey = null
                val provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
                if (provider != null) {
                    uploadProfile(info, provider, {
                        onSignInFinish(
                            api,
                            info, fApiName, listener
                        )
                    })
                } else {
                    onSignInFinish(api, info, fApiName, listener)
                }
            } else if (api.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    select.response, api,
                    InternalSelectConflictBindMaintenanceListener(fApiName, listener)
                )
            } else {
                // Other failures report through onSignInFinish, whose failure branches clear
                // isInProgressSign; the conflict state is kept, so the caller can try again.
                onSignInFinish(api, info, fApiName, listener)
            }
        }
    }

    /**
     * Handles choosing the conflicting player: every provider of the current player except the
     * conflicting one is logged out, the conflict state is cleared, and a fresh sign-in starts
     * with the conflicting provider or the stored custom key.
     */
    private fun internalSelectConflictSwitch(
        localPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        customSignInAuthKey: String?,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")
        for (provider in localPlayerInfo.providerInfoData.keys) {

            // The conflicting provider stays logged in because the sign-in below uses it.
            if (provider === conflictProviderInfo.providerType) {
                continue
            }
            val adapter: AuthV4ProviderAdapter? = AuthV4ProviderAdapter.getInstance(provider)
            // Logouts are started but not waited for; the sign-in below begins before they report
            // back.
            adapter?.logout(InternalSelectConflictSwitchLogoutListener())

        }
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null
        // The key passed in, read before the fields were cleared, decides the path: no key means
        // the provider sign-in, otherwise the custom sign-in with an empty player string.
        if (customSignInAuthKey == null || customSignInAuthKey.isBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

    /**
     * Opens the chatbot inquiry screen. A membership session, when present, is first added to
     * HiveGraph's default data under the key shown, and the intent asks the UI activity for a
     * clear background; internalShowInquiry and internalShowMyInquiry below do the same for their
     * screens.
     */
    private fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {
        val session: String? = AuthV4ProviderHive.getMembershipSession()
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            ChatbotInquiryLifecycle(additionalInfo, fApiName, listener)
        )
    }

    private fun internalShowInquiry(
        fApiName: String,
        listener: AuthV4ShowInquiryListener
    ) {
        val session: String? = AuthV4ProviderHive.getMembershipSession()
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            intent,
            InquiryLifecycle(fApiName, listener)
        )
    }

	private fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener) {
		AuthV4ProviderHive.getMembershipSession()?.let { membershipSession ->
			HiveGraph.addDefaultData("peppermint", membershipSession)
		}

		val intent = Intent()
		intent.putExtra("hive_ui_clear_background", true)
		HiveUiActivity.launch(HiveActivity.recentActivity, intent, MyInquiryLifecycle(fApiName, listener))
	}

	/**
	 * Builds the post data for the profile screen from device, app and player values and launches
	 * it on the given activity. If any put throws, the listener gets AuthV4JsonException (-1) on
	 * the main thread instead and no screen opens.
	 */
	private fun internalShowProfile(
		fApiName: String,
		activity: Activity,
		playerInfo: PlayerInfo,
		targetPlayerId: Long,
		listener: AuthV4ShowProfileListener
	) {
		val did = HiveLifecycle.getDid()
		val hiveUserId = playerInfo.providerInfoData[ProviderType.HIVE]?.providerUserId
		val userToken = AuthV4ProviderHive.userToken

		val postData = JSONObject()
		try {
			postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
			postData.put(HiveKeys.KEY_did, did)
			postData.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
			postData.put(HiveKeys.KEY_os_version, Android.OSVersion)
			postData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
			postData.put(HiveKeys.KEY_os, Platform.getPlatform())
			postData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
			postData.put(HiveKeys.KEY_country, Android.country)
			postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
			postData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
			postData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
			// hiveUserId is null for a player without a ProviderType.HIVE link, and userToken may
			// be null too; org.json's put with a null value removes the key instead of failing, so
			// such fields are simply absent.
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
		// Uses the activity passed in rather than recentActivity, so the caller chooses the host.
		HiveUiActivity.launch(
			activity,
			intent,
			ProfileLifecycle(targetPlayerId, postDataString, playerInfo, fApiName, listener)
		)
	}
	
	/**
	 * Guest sign-in on ioDispatcher with an optional recaptcha token. Success saves the player and
	 * any token; error code -12 shows the blacklist dialog, -9 signs out and reports through
	 * GuestSignOutListener, and other failures clear memory before reporting.
	 */
	internal fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4SignInListener) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInGuest")

		CoroutineScope(ioDispatcher).launch { signIn(recaptchaToken) { res, response, playerInfo, token ->
			if (res.isSuccess && null != playerInfo) {
				AuthV4Account.writePlayerInfo(playerInfo)
				if (null != token) AuthV4Account.writeToken(playerInfo.accessToken, token)
				
				// A fresh default result replaces res, so the listener sees a plain success
				// without the server's message.
				val result = ResultAPI()
				onSignInFinish(result, playerInfo, fApiName, listener)
			} else {
				if (res.errorCode == -12) {
					// 블랙리스트 유저용 다이얼로그 출력
					AuthV4Network.showBlacklistDialog(response.response, res, GuestMaintenanceListener(fApiName, res, playerInfo, listener))
				}else if (res.errorCode == -9) {
					isInProgressSign = false
					signOut(GuestSignOutListener(listener, res))
				}else {
					// Clears the in-memory account first, so a failed guest sign-in leaves no
					// partly set player in memory.
					AuthV4Account.memoryReset()
					onSignInFinish(res, playerInfo, fApiName, listener)
				}
			}
		} }
	}

	/**
	 * Signs in again as a stored player. With no network, offline mode on and this player holding
	 * the offline mark, it finishes locally; otherwise it clears that mark and runs the server
	 * flow on ioDispatcher.
	 */
	internal fun internalSignInPlayer(playerInfo: PlayerInfo?, fApiName: String, reSignIn:Boolean=false, listener: AuthV4SignInListener) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInPlayer")

		// A null player is reported through onSignInFinish, whose failure branch clears
		// isInProgressSign.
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
		// All three must hold. The mark is compared as text, so a stored "123" matches playerId
		// 123, and an empty mark matches no player.
		if (!HiveLifecycle.networkAvailable &&
			com.galvivo.core.Configuration.isOfflineMode &&
			prevOffline == playerInfo.playerId.toString()
		) {
			LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Activate Offline Mode.")

			// No server call on this path; the listener is called directly instead of through
			// onSignInFinish, so its post-sign-in steps are not used.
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
		// Cleared before going online, so this player no longer qualifies for the offline path
		// until the mark is written again.
		AuthV4Account.writeOfflineSignInFinish("")

        CoroutineScope(ioDispatcher).launch { signInPlayerFlow(playerInfo) { res, response, newPlayerInfo, newToken ->
			if (res.isSuccess && null != newPlayerInfo) {
				// A normal sign-in forces isNewUser to false; with reSignIn the server's value is
				// kept.
				if(!reSignIn) newPlayerInfo.isNewUser = false
				AuthV4Account.writePlayerInfo(newPlayerInfo)
				if (null != newToken) AuthV4Account.writeToken(newPlayerInfo.accessToken, newToken)
				
				val account = AuthV4Account.playerInfo
				if (null != account) {
                    // getInstance is called once per linked provider type and its result is
                    // dropped; only what the call itself does matters here.
                    for( providerType in account.providerInfoData.keys){
                        AuthV4ProviderAdapter.getInstance(providerType)
                    }
				}
				
				// onSignInFinish receives the playerInfo passed in, while storage now holds
				// newPlayerInfo from the server.
				onSignInFinish(res, playerInfo, fApiName, listener)
			} else {
				// 블랙리스트 유저용 다이얼로그 출력
				if (res.errorCode == -12) {
					AuthV4Network.showBlacklistDialog(response.response, res, PlayerMaintenanceListener(fApiName, listener))
				}else if (res.errorCode == -9) {
					isInProgressSign = false
					signOut(PlayerSignOutListener(listener, res))
				}else {
					AuthV4Account.memoryReset()
					// Reports with a null player, unlike the guest path, which passes on the
					// player it got.
					onSignInFinish(res, null, fApiName, listener)
				}
			}
		} }
	}

	/**
	 * Signs in with a provider whose login already succeeded, optionally linking a player id,
	 * where null becomes empty. Success saves the player and token, uploads the provider profile
	 * and then reports; -12 logs the provider out and shows the blacklist dialog; -9 signs out
	 * first.
	 */
	internal fun internalSignInProvider(
		provider: AuthV4ProviderAdapter,
		linkPlayerId: String?,
		fApiName: String,
		listener: AuthV4SignInListener
	) {
		LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")

		CoroutineScope(ioDispatcher).launch { signInIdpFlow(provider, linkPlayerId ?: "") { res, response, playerInfo, token ->
			if (res.isSuccess && null != playerInfo) {
				// success
				AuthV4Account.writePlayerInfo(playerInfo)
				if (null != token) AuthV4Account.writeToken(playerInfo.accessToken, token)
				uploadProfile(playerInfo, provider) { onSignInFinish(res, playerInfo, fApiName, listener) }
			} else {
				// 블랙리스트 유저용 다이얼로그 출력
				if (res.errorCode == -12) {
					provider.logout(ProviderLogoutLogListener())
					AuthV4Network.showBlacklistDialog(response.response, res, ProviderMaintenanceListener(playerInfo, fApiName, listener))
				}else if (res.errorCode == -9) {
					// Cleared before signOut, which refuses while the flag is set.
					isInProgressSign = false
					signOut(ProviderSignOutListener(listener, res))
				}else {
					onSignInFinish(res, playerInfo, fApiName, listener)
				}
			}
		} }
	}

	/**
	 * Removes the current player, its token and the offline mark from storage before the provider
	 * logouts start, so local data is gone even if a logout fails. The caller's result arrives
	 * through SignOutLogoutListener.
	 */
	private fun internalSignOut(fApiName: String, listener: AuthV4SignOutListener) {
		AuthV4Account.removePlayerInfo()
		AuthV4Account.removeToken()

		AuthV4Account.writeOfflineSignInFinish("")

		AuthV4ProviderAdapter.allLogout(SignOutLogoutListener(fApiName, listener))
	}

	/**
	 * Suspends until SignOutAwaitListener resumes the continuation with an Int.
	 */
	private suspend fun internalSignOutAwait(): Int = suspendCancellableCoroutine { cont ->
		internalSignOut("internalSignOutAwait", SignOutAwaitListener(cont))
	}

	/**
	 * Every result, success or not, reaches the listener on the main thread; with a null listener
	 * only the log line is written.
	 */
	private fun internalStorePlayerId(api: ResultAPI, fApiName: String, listener: AuthV4StorePlayerIdListener?) {
		LoggerImpl.i(AuthV4.TAG, "internalStorePlayerId - \nresult: $api")

		mainLooperHandler.post {
			LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
			listener?.onAuthV4StorePlayerId(api)
		}
	}

	/**
	 * True only when the metadata enables recaptcha at the top level and its list holds an entry
	 * of type v3_app that is also enabled. Missing metadata, a missing list or any exception gives
	 * false.
	 */
	internal fun isRecaptchaEnable(): Boolean {
		com.galvivo.core.Configuration.metaData?.let{
			try {
				// return@let leaves only the let block, so a disabled top-level flag falls through
				// to the false result below.
				if (it.optString("is_recaptcha") != "1") return@let
				it.optJSONArray("recaptcha_info_list")?.let { array ->
					for (i in 0 until array.length()) {
						// Entries that are not objects are skipped, not treated as errors.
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
	
	/**
	 * When agreements are decided per account, a failure here does not end setup; it is only
	 * logged.
	 */
	internal fun onAgreementFail(resultAPI: ResultAPI) {
		LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
		if (!ConfigurationImpl.isAgreementDetermineBaseAccount)
			onSetupFail(resultAPI)
	}

	/**
	 * Runs when agreement handling ends, whether a screen was shown or not. It notifies the
	 * lifecycle, reads the terms entry for the current country, decodes the agreement payload of
	 * its scheme to set the under-13 age gate and the hardware-id privacy flags, then resumes
	 * setup.
	 */
	private fun onAgreementFinish(agreement: JSONArray, continuation: CancellableContinuation<Boolean>) {
		LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")
		HiveLifecycle.onAgreement()

		val myCountry = ConfigurationImpl.hiveCountry
		var scheme: String? = null
		for (i in 0 until agreement.length()) {
			val list = agreement.optJSONObject(i) ?: continue
			// The first terms entry for this country wins; other types and countries are skipped,
			// and with no match nothing is decoded.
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
				val param_decode = with(StringUtil) { param.toByteArray().toBase64Decode(Base64.CRLF) }?.toString(Charset.forName("utf-8"))
				param_decode ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")

				val param_json = JSONObject(param_decode)
				LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme ($myCountry) ] : \n${param_json.toString(4)}\n")
				LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme ($myCountry) ]" )

				val item = param_json.optJSONObject("item")
				if (item != null && item.optInt("age_gate_u13") == 1) {
					// Only ever set to true here; a payload with 0 leaves an earlier true in
					// place.
					ConfigurationImpl.ageGateU13 = true
				}

				item?.optJSONObject("privacy_list")?.let { privacy_list ->

					with(Android) {
						// Each flag is false when missing from privacy_list, and an absent
						// privacy_list leaves hwIds as they were.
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

		// Resumes with true on every path, including parse errors, so agreement data never stops
		// setup here. isActive guards against resuming a cancelled continuation or one already
		// resumed, which would throw.
		if (continuation.isActive) continuation.resume(true)
	}

    /**
     * Finishes without showing a screen, using agreements stored by earlier runs; missing, blank
     * or unreadable data becomes an empty array.
     */
    private fun onAgreementNotShowFinish(continuation: CancellableContinuation<Boolean>) {
        var agreedDataJSONArray = JSONArray()
        Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                ?.takeIf { it.isNotBlank() }
                ?.runCatching {
                    agreedDataJSONArray = JSONArray(this)
                }?.onFailure {
                    agreedDataJSONArray = JSONArray()
                }

        onAgreementFinish(agreedDataJSONArray, continuation)
    }

    /**
     * Merges the agreements returned by the UI into the stored list, forwards push consent, saves
     * the list when anything changed, marks that agreement was completed once, and finishes setup
     * with the merged list.
     */
    fun onAgreementUiResult(
        agreementList: ArrayList<Agreement>?,
        continuation: CancellableContinuation<Boolean>
    ) {
        LoggerImpl.d(TAG, "[Setup. on agreement result & finish}")

        var agreedDataJSONArray = JSONArray()

        Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                ?.takeIf { it.isNotBlank() }
                ?.runCatching {
                    agreedDataJSONArray = JSONArray(this)
                }?.onFailure {
                    agreedDataJSONArray = JSONArray()
                }

        try {
            agreementList?.let { list ->
                var isChanged = false
                list.forEach { agreement ->
                            LoggerImpl.dL(TAG, "[onAgreementResult] $agreement")
                            // An entry with neither type nor scheme is skipped and does not count
                            // as a change.
                            if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank())
                                return@forEach

                            val newAgreedData = JSONObject().apply {
                                put(HiveKeys.KEY_type, agreement.type)
                                put(HiveKeys.KEY_scheme, agreement.scheme)
                                put(HiveKeys.KEY_app_version, Android.appVersion)
                                put(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                                put(HiveKeys.KEY_country, agreement.country)
                                put(HiveKeys.KEY_language, Android.language)
                                put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                            }

                            // check replace
                            var isReplaced = false
                            // Same type replaces in place, but terms also need the same country.
                            // For example stored [terms KR, privacy] plus new terms US and privacy
                            // gives [terms KR, new privacy, terms US], since terms US matches
                            // nothing and is appended.
                            for (index in 0 until agreedDataJSONArray.length()) {
                                val item = agreedDataJSONArray.optJSONObject(index)
                                if (item != null && item.optString("type") == agreement.type) {
                                    if ("terms" == agreement.type) {
                                        if (item.optString("country") == agreement.country) {
                                            agreedDataJSONArray.put(index, newAgreedData)
                                            isReplaced = true
                                            break
                                        }
                                    } else {
                                        agreedDataJSONArray.put(index, newAgreedData)
                                        isReplaced = true
                                        break
                                    }
                                }
                            }

                            // check add
                            if (!isReplaced)
                                agreedDataJSONArray.put(newAgreedData)

                            isChanged = true

                            try {
                                // Parse errors in one scheme, including the rethrow below, land in
                                // this entry's catch only; the merge above has already happened.
                                val uri = Uri.parse(agreement.scheme)
                                val queryParameter = uri.getQueryParameter("agreement")

                                if (queryParameter != null) {
                                    with(StringUtil) {
                                        queryParameter.toByteArray()
                                                .toBase64Decode()
                                    }
                                            ?.let { String(it) }
                                            ?.runCatching {
                                                JSONObject(this)
                                            }?.onSuccess { obj ->
                                                obj.optJSONObject("item")?.run {
                                                    // Push consent goes to PushImpl only when the
                                                    // payload has a push key; night_push defaults to
                                                    // false.
                                                    if (has("push")) {
                                                        val isPushAgreement = optBoolean("push", false)
                                                        val isNightPushAgreement = optBoolean("night_push", false)
                                                        PushImpl.onAgreement(agreement.show,
                                                                Push.RemotePush(isPushAgreement, isNightPushAgreement))
                                                    }
                                                }
                                            }?.onFailure { e ->
                                                throw e
                                            }
                                }
                            } catch (e: Exception) {
                                LoggerImpl.i(TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                            }
                        }

                // Writes only when something changed and the list is not empty. Clearing the
                // sent-player list and the before-login flag makes the stored agreements count as
                // not yet sent.
                if (agreedDataJSONArray.length() > 0 && true == isChanged) {
                    Property.INSTANCE.setValue("authv4.agreement_agreed_data", agreedDataJSONArray.toString())
                    Property.INSTANCE.setValue("authv4.agreement_sent_player_list", "")
                    Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "false")
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.d(TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
        }

        // Set even when the UI returned nothing or parsing failed, so agreement counts as
        // completed once.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        // The array also holds stored entries from earlier runs, so onAgreementFinish may read a
        // terms entry this UI did not touch.
        onAgreementFinish(agreedDataJSONArray, continuation)
    }

    /**
     * Posts the provider check result to the main thread; with a null listener only the log is
     * written.
     */
    fun onCheckProviderFinish(result: ResultAPI, providerInfo: ProviderInfo?,  fApiName: String,  listener: AuthV4CheckProviderListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")
        LoggerImpl.iL(TAG, "onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    /**
     * On success with a signed-in player, the profile is refreshed first so the stored name and
     * image are current, and the connect result is posted whatever the profile call returned.
     * Every other case posts the connect result directly.
     */
    fun onConnectFinish(connectResult: ResultAPI,
                                      conflictPlayer: PlayerInfo?,
                                      fApiName: String,
                                      listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: ${conflictPlayer?.playerId}")
        val playerInfo = AuthV4Account.playerInfo

        if (connectResult.isSuccess && playerInfo != null) {
            getProfile(ArrayList<Long>().apply { add(playerInfo.playerId) },
                    object : AuthV4GetProfileListener {
                        override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
                            mainLooperHandler.post {
                                LoggerImpl.apiCallbackLog(TAG, fApiName, connectResult.toString())
                                listener?.onAuthV4Connect(connectResult, conflictPlayer)
                            }
                        }
                    })
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4DisconnectListener?) {
        LoggerImpl.i(TAG, "onDisconnectFinish - \nresult: $result")
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
                listener?.onAuthV4Disconnect(result)
            }
    }

    /**
     * Maps the button that closed a maintenance screen to a setup failure. The four DoExit codes
     * use error code -17 and make onSetupFail reset memory; DONE uses 0 and
     * AuthV4MaintenanceActionDone, yet it still ends setup through onSetupFail.
     */
    fun onMaintenanceFail(buttonAction: MaintenanceDialog.MaintenanceActionType) {
        LoggerImpl.i(TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        val resultApi = when (buttonAction) {
            MaintenanceDialog.MaintenanceActionType.TIMEOVER ->
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            MaintenanceDialog.MaintenanceActionType.OPEN_URL ->
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            MaintenanceDialog.MaintenanceActionType.EXIT ->
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            MaintenanceDialog.MaintenanceActionType.DONE ->
                ResultAPI(0, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else ->
                ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(resultApi)
    }

    /**
     * Final setup step. Success stores the auto sign-in state, sets isSetup, records FirstInit and
     * tells the lifecycle; the listener is called in every case, also on failure, while isSetup
     * then stays false.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) {
        LoggerImpl.i(TAG,"""
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())

        printLogRefSDKVersion()

        if(resultAPI.isSuccess) {
            // this. is needed because the isAutoSignIn parameter shadows the field.
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            // The first successful setup on a device writes "True"; every later one writes "False"
            // because the value is no longer empty.
            with (Property.INSTANCE.getValue("FirstInit", "")) {
                if (isEmpty()) {
                    Property.INSTANCE.setValue("FirstInit", "True")
                } else {
                    Property.INSTANCE.setValue("FirstInit", "False")
                }
            }
            Property.INSTANCE.writeProperties()
            HiveLifecycle.onSetupFinished()
        }

        mainLooperHandler.post {
            // A null did or list becomes an empty value, so the listener never receives null.
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did ?: "", providerTypeList ?: arrayListOf())
        }
    }

    /**
     * Ends setup with a failure. The four maintenance DoExit codes reset in-memory sign-in state
     * first; every failure is posted to the setup listener with isAutoSignIn false, an empty did
     * and an empty provider list.
     */
    private fun onSetupFail(resultApi: ResultAPI) {
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> {
                memoryReset()
            }
            else -> Unit
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, "", arrayListOf())
        }
    }

    /**
     * Single finish point for the sign-in paths. Success with a player runs the post-sign-in
     * steps; AuthV4NeedSignIn clears the flag, signs out and then reports; any other result clears
     * the flag and reports, including a success with a null player.
     */
    fun onSignInFinish(signInResult: ResultAPI, playerInfo: PlayerInfo?, fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: $playerInfo")
        LoggerImpl.iR(TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: ${playerInfo?.playerId}")

        printLogRefSDKVersion()

        if(signInResult.isSuccess && playerInfo != null) {
            // The post-sign-in steps (SignInFinish.kt) run on the background dispatcher: they clear
            // the in-progress flag first and deliver the callback on the main thread last.
            CoroutineScope(defaultDispatcher).launch {
                signInFinish(playerInfo, listener, signInResult, fApiName)
            }
        } else if (signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // Cleared before signOut, which refuses while the flag is set; the listener gets
            // signInResult whatever the sign-out returns.
            isInProgressSign = false
            signOut(object : AuthV4SignOutListener {
                override fun onAuthV4SignOut(result: ResultAPI) {
                    mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(TAG, fApiName, signInResult.toString())
                        listener?.onAuthV4SignIn(signInResult, playerInfo)
                    }
                }
            })
        } else {
            isInProgressSign = false
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, signInResult.toString())
                listener?.onAuthV4SignIn(signInResult, playerInfo)
            }
        }
    }

    /**
     * Only a successful sign-out resets auto sign-in, the auto-login setting and the lifecycle; a
     * failure is only reported.
     */
    fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(TAG, "onSignOutFinish - \nresult: $result")
        if (result.isSuccess) {
            isAutoSignIn = false
            AuthV4Account.resetEnableAutoLogin()
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * A successful delete is followed by a normal sign-out, so the listener receives the sign-out
     * result rather than the delete result. The flag is cleared first because signOut refuses
     * while it is set.
     */
    private fun playerDeleteResult(
        fApiName: String,
        listener: AuthV4SignOutListener?,
        resultAPI: ResultAPI,
        delete: PlayerDelete,
    ) {
        LoggerImpl.d(TAG, "[delete] Result: $resultAPI")
        isInProgressSign = false

        if (resultAPI.isFailure) {
            onSignOutFinish(resultAPI, fApiName, listener)
        } else {
            signOut(listener)
        }
    }

    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.i(TAG, "[RefSDKVersion] ${ConfigurationImpl.referenceSDKVersion}")
        }
    }

    /**
     * Turns the agreement response into Agreement entries and either opens the agreement UI or
     * finishes from stored data. The review url is saved when present; an entry with a blank type
     * or a parse error is dropped with a warning.
     */
    fun processAgreement(response: GetAgreement.GetAgreementResponse, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.i(TAG,"[Setup. process Agreement]")

        if (response.reviewUrl.isNotBlank()) {
            Property.INSTANCE.setValue("authv4.agreement_review_url", response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        val isAgreedSuccessfullyEver = Property.INSTANCE.getValue("authv4.agreement_agreed_ever") ?: "false"

        if (response.isSuccess) {
            val agreements = ArrayList<Agreement>().apply {
                response.agreementJsonArray?.let { arr ->
                    for (index in 0 until arr.length()) {
                        arr.optJSONObject(index)?.let {
                            try {
                                val show = it.optBoolean("show")
                                // A missing or unknown view_mode becomes OPTION.
                                val viewMode = Agreement.ViewMode.getViewMode(it.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                val type = it.optString("type")

                                if (type.isNullOrBlank())
                                    throw Exception("invalid agreement type: $type")

                                val url = it.optString("url")
                                val group_code = it.optString("group_code")
                                // version is -1 when the entry has none.
                                val version = it.optInt("version", -1)
                                val review_url = it.optString("review_url")
                                val scheme = it.optString("scheme")

                                // did is empty and every entry takes the response's country.
                                add(Agreement("", response.hiveCountry, show, viewMode, type, url, group_code, version, review_url, scheme))
                            } catch (e: java.lang.Exception) {
                                LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                            }
                        }
                    }
                }
            }

            if(agreements.isNotEmpty()) {
                val agreementList = ArrayList<Agreement>().apply {
                    // An entry is kept when it can be shown (show with a url) or carries a scheme.
                    // For example show=false with a url and no scheme is dropped, while show=false
                    // with a scheme is kept.
                    agreements.forEach { item ->
                        if ((item.show && !item.url.isNullOrBlank()) || !item.scheme.isNullOrBlank())
                            add(item)
                    }
                }

                if(agreementList.isNotEmpty()) {
                    // Setup stays suspended until the continuation is resumed, for example through
                    // onAgreementUiResult.
                    HiveUiActivity.launch(HiveActivity.recentActivity, AuthV4ImplProcessAgreementLifecycle(agreementList, continuation))
                } else {
                    onAgreementNotShowFinish(continuation)
                }
            } else {
                onAgreementNotShowFinish(continuation)
            }
        } else {
            // A failed agreement request does not fail setup; it finishes from stored agreements.
            onAgreementNotShowFinish(continuation)
        }
    }

    // The setup steps that handle the agreement, provisioning, sign-in type, notice,
    // promotion and metadata responses, plus the callbacks that forward results to listeners.

    // ------------------------------------------------------------------
    // InitV4 request method functions
    // ------------------------------------------------------------------

    internal suspend fun processAgreementWithMaintenance(data: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        // Suspends the setup step. A successful agreement response with maintenance entries walks
        // them first, with AuthV4ImplMaintenanceDismissListener holding the response and
        // continuation; otherwise, including a failed response, the agreement is processed at
        // once.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val (resultApi, getAgreement, maintenanceArrayList) = data
            val agreementResponse = getAgreement.response

            if (agreementResponse.isSuccess) {
                // check maintenance
                if (maintenanceArrayList.isNotEmpty()) {
                    val runnable = createMaintenanceRunnable(0, maintenanceArrayList, AuthV4ImplMaintenanceDismissListener(agreementResponse, continuation))
                    mainLooperHandler.post(runnable)
                } else {
                    processAgreement(agreementResponse, continuation)
                }
            } else {
                processAgreement(agreementResponse, continuation)
            }
        }
    }

    internal suspend fun processProvisionIntegrationMaintenance(data: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        // Resumes with false after failing setup when the request failed, stays suspended through
        // the maintenance chain when entries exist, and resumes with true otherwise.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

            val (resultApi, _, maintenanceArrayList) = data

            if (resultApi.isFailure) {
                onSetupFail(resultApi)
                if (continuation.isActive) continuation.resume(false)
            } else if (maintenanceArrayList.isNotEmpty()) {
                // check maintenance
                val runnable = createMaintenanceRunnable(0, maintenanceArrayList, ProvisionIntegrationMaintenanceDismissListener(continuation))
                mainLooperHandler.post(runnable)
            } else if (continuation.isActive) {
                continuation.resume(true)
            }
        }
    }

    /**
     * Applies a successful integration response: stores the device id when given, switches to
     * mirror domains when the response has them, clears the saved download check and records that
     * agreements were sent before login. A failed request changes nothing.
     */
    internal fun processProvisionIntegration(data: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val (resultApi, integration) = data

        if (!resultApi.isSuccess) {
            return
        }

        if (integration.response.did.isNotBlank() && integration.response.isSuccess) {
            HiveLifecycle.setDid(integration.response.did)
        }

        val mirrorDomainJSONObject: JSONObject? = integration.response.mirrorDomainJSONObject
        if (mirrorDomainJSONObject != null) {
            UrlManager.setMirrorUrl(mirrorDomainJSONObject);
        }

        // Clear an old 'check download' result so that it is issued again.
        AuthV4Verifier.saveCheckDownloadResult(false);

        // Explicit update and writing to the disk that agreement was issued before this point.
        Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", true.toString())
        Property.INSTANCE.writeProperties()
    }

    internal suspend fun processProvisionBlockedCountry(data: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        // Like the integration maintenance step: success walks any maintenance entries or resumes
        // with true; failure logs the response, fails setup and resumes with false.
        return suspendCancellableCoroutine { continuation ->
            val (resultApi, metadata, maintenanceArrayList) = data

            if (resultApi.isSuccess) {
                // check maintenance
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

                if (maintenanceArrayList.isNotEmpty()) {
                    val runnable = createMaintenanceRunnable(0, maintenanceArrayList, ProvisionBlockedCountryDismissListener(continuation))
                    mainLooperHandler.post(runnable)
                } else {
                    if (continuation.isActive) continuation.resume(true)
                }

            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${metadata.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

                onSetupFail(resultApi)

                if (continuation.isActive) {
                    continuation.resume(false)
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------- //

    internal fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        // Asks the server whether this provider account needs the gamer id screen. Yes opens that
        // screen with the signature and url, no signs in directly, and a failed check ends the
        // sign-in with a null player.
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")
        AuthV4Network.isGamerId(provider) { resultApi: ResultAPI, isGamerId: Boolean, signature: String, url: String ->
            if (resultApi.isSuccess) {
                if (isGamerId) {
                    val intent = Intent()
                    intent.putExtra("hive_ui_clear_background", true)
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, AuthV4ImplGamerIdLifecycle(provider, signature, url, fApiName, listener))
                } else {
                    internalSignInProvider(provider, "", fApiName, listener)
                }
            } else {
                // Fail
                onSignInFinish(resultApi, null, fApiName, listener)
            }
        }
    }

    // Handles the gamer id check result for a custom provider sign-in.
    private fun processCustomGamerIdResult(
        loginProviderName: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener,
        resultApi: ResultAPI,
        isGamerId: Boolean,
        signature: String,
        url: String
    ) {
        // loginProviderName carries the auth key from processGamerId(authKey), and the no-screen
        // branch passes it on as the key.
        if (resultApi.isSuccess) {
            if (isGamerId) {
                val intent = Intent()
                intent.putExtra("hive_ui_clear_background", true)
                HiveUiActivity.launch(HiveActivity.recentActivity, intent, GamerIdLifecycle(signature, url, loginProviderName, fApiName, listener) )
            } else {
                internalCustomSignInProvider(loginProviderName, "", fApiName, listener)
            }
        } else {
            // Fail
            onSignInFinish(resultApi, null, fApiName, listener)
        }
    }

    // -------------------------------------------------------------------------------------------- //

    /**
     * Set IDP list.
     * @return It returns 'false' only if the service was shut down, else 'true'.
     */
    internal fun processGetIDPList(data: Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>>): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")
        val (resultApi, idp, list) = data

        if (resultApi.isSuccess) {
            idpList = list
            return true

        } else {
            // Other failures keep the previous list and return true; processSignInType later fails
            // setup if the list is empty and no player is stored.
            if (resultApi.code == ResultAPI.Code.AuthV4ServiceShutdown) {
                onSetupFail(resultApi)
                return false
            }
        }
        return true
    }

    /**
     * Notice Popup SettleBill request method
     */
    internal fun requestNoticePopupSettleBill(noticeType: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]");

        // Fire and forget on a new thread; the outcome is only logged and nothing waits for it.
        Thread {
            val setupApi = AuthV4Network.Provision.noticePopupSettleBill(noticeType)
            if (setupApi.isSuccess) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")

            } else {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, $setupApi")
            }
        }.start()
    }

    /**
     * PROMOTION
     */

    internal fun requestPromotionDownloadInfo(isAgreementDetermineBaseAccount: Boolean) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI");

        // The promotion module is optional; without it nothing is requested.
        val promotion: HivePromotion? = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

        promotion?.requestDownloadInfo("v4", isAgreementDetermineBaseAccount)
    }

    // CheckDownload in Setup process.
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]");

        // If this request succeeds, the 'check download' result is saved in the local device.
        if (AuthV4Verifier.checkDownload(true)) {
            val addDownloadRequest = AuthV4Network.Provision.addDownload()
            val addDownloadResponse = addDownloadRequest.request()

            // The check result is saved only after the server accepts the report.
            if (addDownloadResponse.response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true);
            }
        }
    }

    // -------------------------------------------------------------------------------------------- //

    /**
     * processSignInType
     * Check auto sign in or not.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")

        var result = ResultAPI()
        val did = HiveLifecycle.getDid()

        // The checks run in order and the later one wins: with a blank did, no stored player and
        // an empty provider list, the result is AuthV4InvalidResponseData (-8), not the did error.
        if (did.isNullOrBlank()) {
            result = ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null")
        }

        // A stored player makes setup report auto sign-in, even when the result is a failure.
        val auto = AuthV4Account.readPlayerInfo() != null

        if (!auto && idpList.isEmpty()) {
            // not auto sign-in and the response data of 'IDP list' is not available.
            result = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData)
        }

        // callback Complete!
        onSetupFinish(result, auto, did, idpList)
    }

    // -------------------------------------------------------------------------------------------- //

    /**
     * Update client configuration info from 'Metadata.init'.
     * @return It returns 'true' if the primary Client-ID is not blank, else 'false'.
     */
    internal fun setMetadataToConfiguration(data: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        // Copies the metadata into the core configuration only when the request succeeded.
        val (resultApi, metadata) = data
        val metadataResponse = metadata.response

        if (resultApi.isSuccess) {
            val configuration = com.galvivo.core.Configuration
            configuration.hiveCountry = metadataResponse.hiveCountry
            configuration.timezone = metadataResponse.timezone ?: JSONObject()
            configuration.whiteListDomains = metadataResponse.whiteListDomains?.toString()
            configuration.minGooglePlayServices = metadataResponse.minGooglePlayServices
            configuration.googleLegacySupport = metadataResponse.googleLegacySupport
            configuration.company = metadataResponse.company
            configuration.companyName = metadataResponse.companyName
            configuration.companyIndex = metadataResponse.companyIndex
            configuration.appindex = metadataResponse.appindex
            configuration.gameId = metadataResponse.gameId
            configuration.gameIndex = metadataResponse.gameIndex
            configuration.isOfflineMode = metadataResponse.isOfflineMode
            configuration.isCcuDeactivate = metadataResponse.isCcuDeactivate
            configuration.isEEACountry = metadataResponse.isEEACountry
            configuration.primaryClientId = metadataResponse.primaryClientId
            configuration.verificationMode = metadataResponse.verificationMode

            // close age range
            configuration.isUsedAgeRange = metadataResponse.isUsedAppStoreAccountability
            configuration.effectiveStatusAgeRange = metadataResponse.effectiveStatusAppStoreAccountability

            configuration.isFunTapUnderGovernmentReview = metadataResponse.isFunTapUnderGovernmentReview
        }

        // Checked whether or not the request succeeded, so a blank primaryClientId fails setup and
        // returns false whatever resultApi says.
        if (metadataResponse.primaryClientId.isBlank()) {
            // Client-ID is a mandatory parameter.
            val errorMessage = "Client authentication failed: unknown client."
            val result = ResultAPI(-13, ResultAPI.Code.AuthV4InvalidParam, errorMessage)
            onSetupFail(result)
            return false
        }

        return true
    }

    // ------------------------------------------------------------------
    // Callbacks forwarding results to listeners
    // ------------------------------------------------------------------

    private fun onResolveConflictResult(
        method: String,
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4ResolveConflictListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());
        listener.onAuthV4ResolveConflict(resultApi)
    }

    private fun onAdultConfirmResult(
        method: String,
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4AdultConfirmListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());
        listener.onAuthV4AdultConfirm(resultApi)
    }

    private fun onShowChatbotInquiryResult(
        method: String,
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4ShowChatbotInquiryListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());
        listener.onAuthV4ShowChatbotInquiry(resultApi);
    }

    // Shows the chatbot inquiry when the preceding request succeeded, otherwise reports the failure.
    private fun onChatbotInquiryPrepared(
        method: String,
        key: String,
        listener: AuthV4.AuthV4ShowChatbotInquiryListener,
        resultApi: ResultAPI
    ) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { onShowChatbotInquiryResult(method, resultApi, listener) }
        } else {
            internalShowChatbotInquiry(method, key, listener);
        }
    }

    private fun onShowDeviceManagementResult(
        listener: AuthV4.AuthV4ShowDeviceManagementListener,
        resultApi: ResultAPI
    ) {
        LoggerImpl.i("[showDeviceManagement] show: $resultApi");
        listener.onAuthV4ShowDeviceManagement(resultApi);
    }

    private fun onShowIdentityVerificationFailure(
        method: String,
        resultApi: ResultAPI,
        listener: AuthV4.AuthV4ShowIdentityVerificationListener
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());
        listener.onAuthV4ShowIdentityVerification(resultApi, null)
    }

    /**
     * Converts the module's identity into the public Identity with null fields as empty strings,
     * and keeps the raw identity in recentIdentity only while no player is signed in.
     */
    private fun onShowIdentityVerificationResult(
        method: String,
        listener: AuthV4.AuthV4ShowIdentityVerificationListener,
        resultApi: ResultAPI,
        identity: IdentityVerification.Identity?
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());

        val identityResult =
            if (identity != null) {
                if (HiveLifecycle.isSignIn() == false) {
                    AuthV4Impl.recentIdentity = identity
                }

                AuthV4.Identity().apply {
                    phoneCode = identity.phoneCode ?: ""
                    phoneNumber = identity.phoneNumber ?: ""
                    dateOfBirth = identity.dateOfBirth ?: ""
                    hashedDi = identity.hashedDi ?: ""
                }
            } else {
                null
            }

        listener.onAuthV4ShowIdentityVerification(resultApi, identityResult)
    }

    internal fun signInProvider(fApiName: String, providerType: ProviderType, listener: AuthV4SignInListener) {
        // A provider type with no adapter ends the sign-in with CommonLibraryMissing (-13);
        // otherwise the provider login runs and SignInProviderLoginListener continues from its
        // result.
        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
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
        providerAdapter.login(SignInProviderLoginListener(providerAdapter, fApiName, listener, providerType))
    }

    /**
     * Suspends until the optional module reports through FuntapInspectionCallback; a missing
     * module resumes at once with CommonLibraryMissing (-13).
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
                funtap.checkUserInfoComplete(apiName, FuntapInspectionCallback(continuation, funtap, apiName))
            }
        }

    /**
     * Calls getProfile; UploadProfileListener uploads the profile and forwards the result.
     */
    private fun uploadProfile(
        playerInfo: PlayerInfo,
        providerAdapter: AuthV4ProviderAdapter,
        callback: (ResultAPI) -> Unit
    ) {
        providerAdapter.getProfile(UploadProfileListener(providerAdapter, playerInfo, callback))
    }

    /**
     * The not-setup result is delivered directly on the caller's thread, not posted.
     */
    override fun checkAgeGate(useCloseButton: Boolean, listener: AuthV4AgeGateListener) {
        LoggerImpl.d("[AuthV4] checkAgeGate")
        if (isSetup) {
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
                ""
            )
        }
    }

    /**
     * apiName is taken from the call stack at depth 2 for the callback log. A null listener is
     * only logged and nothing else happens.
     */
    override fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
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
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, null)
            }
            return
        }
        AuthV4Network.Provision.getMaintenance { resultAPI, getMaintenance, maintenanceInfo ->
            onMaintenanceChecked(isShow, apiName, listener, resultAPI, getMaintenance, maintenanceInfo)
        }
    }

    /**
     * Checks whether the signed-in player is blacklisted; onBlacklistResponse turns the answer
     * into one callback. A null listener is only logged, and the not-setup and not-signed-in cases
     * are posted.
     */
    override fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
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
        // A blacklist check needs a signed-in player; the AuthV4NeedSignIn result (-9) is built
        // inside the posted block.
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
        AuthV4Network.blacklist(AuthV4Account.playerInfo) { resultAPI, blacklist, maintenanceInfo ->
            onBlacklistResponse(isShow, listener, apiName, resultAPI, blacklist, maintenanceInfo)
        }
    }

    /**
     * Each failed check reports through onCheckProviderFinish, which posts to the main thread; the
     * provider login's result goes to CheckProviderLoginListener.
     */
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
        // Only the provider login runs; no server call is made.
        providerAdapter.login(CheckProviderLoginListener(providerAdapter, apiName, listener))
    }

    /**
     * Connects a built-in provider to the signed-in player. The checks run in order and each
     * failure goes through onConnectFinish; only after them is isInProgressSign set and the
     * provider login started, and ConnectLoginListener continues with the login result.
     */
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

        // A type already linked is refused with AuthV4ProviderAlreadyConnected; it has to be
        // disconnected first.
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

        isInProgressSign = true
        providerAdapter.login(ConnectLoginListener(providerType, playerInfo, providerAdapter, apiName, listener))
    }

    /**
     * Same checks as connect without the provider lookup or the already-linked check; the auth key
     * goes straight to the server through internalCustomConnect.
     */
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

        // A blank key is rejected before the in-progress check, so it is reported even while
        // another sign is running.
        if (authKey.isNullOrBlank()) {
            val message = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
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

        isInProgressSign = true
        internalCustomConnect(playerInfo, authKey, apiName, listener)
    }

    /**
     * Removes a stored player from the saved list. The current player is removed locally only; any
     * other stored player is signed out on the server first. Results before the network call are
     * delivered directly on the caller's thread.
     */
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
        // Only the list entry goes; the current session itself stays signed in.
        val isCurrentPlayer = currentPlayerInfo != null && currentPlayerInfo.playerId == playerId

        if (isCurrentPlayer) {
            LoggerImpl.d("[deleteStoredPlayerId] isCurrentPlayer : $isCurrentPlayer")
            AuthV4Account.removePlayerInfoList(playerId)

            listener?.onAuthV4DeletePlayerId(ResultAPI())
            return
        }

        isInProgressDeletePlayerId = true
        AuthV4Network.signOut(playerInfo) { resultApi: ResultAPI, signOut: SignOut? ->
            if (resultApi.code == ResultAPI.Code.Success || resultApi.code == ResultAPI.Code.AuthV4InvalidSession) {
                LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
                // AuthV4InvalidSession means the server no longer holds that session, so the entry
                // is removed as on success.
                AuthV4Account.removePlayerInfoList(playerId)
            }
            isInProgressDeletePlayerId = false
            // The listener sees AuthV4InvalidSession as a plain success; other failures keep the
            // entry and pass resultApi through.
            listener?.onAuthV4DeletePlayerId(if (resultApi.code == ResultAPI.Code.AuthV4InvalidSession) ResultAPI() else resultApi)
        }
    }

    @Synchronized
    override fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        // A null type becomes a null name, which the string overload rejects as
        // AuthV4InvalidProviderType.
        disconnect(providerType?.value, listener)
    }

    fun getAgeRange(listener: AuthV4GetAgeRangeListener) {
        LoggerImpl.d("[AuthV4] getAgeRange")
        CoroutineScope(Dispatchers.Default).launch {
            // An error pair of code and message when no player is signed in; null means the
            // request goes on.
            val playerInfoPair =
                if (!HiveLifecycle.isSignIn()) Pair(-9, "hive.AuthV4.signIn() first.")
                else null
            playerInfoPair?.run {
                LoggerImpl.w(second.toString())
                Android.runOnMainThread {
                    listener.onAuthV4GetAgeRange(
                        ResultAPI(
                            first,
                            ResultAPI.Code.AuthV4InvalidSession,
                            second.toString()
                        ), AuthV4.AgeRange()
                    )
                }
                return@launch
            }

            // fetchAgeRange reads the store's age range and switches back to the main thread
            // before the listener runs.
            fetchAgeRange(listener)
        }
    }

    // requires the HiveAdultConfirm module
    fun getHashedDi(listener: AuthV4GetHashedDiListener) {
        LoggerImpl.d("[AuthV4] getHashedDi")

        // Setup is checked through HiveLifecycle here, not through isSetup. Errors and the module
        // result reach the listener directly, not posted.
        val errorApi = when {
            !HiveLifecycle.isSetup -> ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "Need AuthV4 setup first."
            )

            !HiveLifecycle.isSignIn() -> ResultAPI(
                -9,
                ResultAPI.Code.AuthV4InvalidSession,
                "Need AuthV4 signIn first."
            )

            else -> null
        }

        errorApi?.run {
            LoggerImpl.w("[AuthV4] getHashedDi: ${getErrorMessage()}")
            listener.onAuthV4GetHashedDi(this, "")
            return
        }

        val adult = HiveModuleManager.getHiveModule(AdultConfirm::class.java.name) as? AdultConfirm
        if (adult == null) {
            LoggerImpl.w("[AuthV4] getHashedDi: HiveAdultConfirm library missing.")
            listener.onAuthV4GetHashedDi(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveAdultConfirm library missing."
                ), ""
            )
            return
        }

        adult.getHashedDi { resultApi, message ->
            getHashedDiResult(listener, resultApi, message)
        }
    }

    /**
     * Builds the dialog model from a maintenance entry, mapping its action and each extra button's
     * action; an empty button list becomes null.
     */
    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType
    ): MaintenanceModel {
        val action = getMaintenanceActionType(authV4MaintenanceInfo.action)
        val exButtons = authV4MaintenanceInfo.exButtons
        val extraButtons = ArrayList<MaintenanceExtraButton>().apply {
            exButtons?.forEach { exButton ->
                this.add(
                    MaintenanceExtraButton(
                        getMaintenanceActionType(exButton.action),
                        exButton.url,
                        exButton.button
                    )
                )
            }
        }

        return MaintenanceModel(
            authV4MaintenanceInfo.title,
            authV4MaintenanceInfo.message,
            htmlMessage,
            authV4MaintenanceInfo.button,
            action,
            authV4MaintenanceInfo.url,
            authV4MaintenanceInfo.remainingTime,
            authV4MaintenanceInfo.customerButton,
            authV4MaintenanceInfo.customerLink,
            authV4MaintenanceInfo.startDate,
            authV4MaintenanceInfo.endDate,
            extraButtons.ifEmpty { null },
            maintenanceDialogType
        )
    }

    /**
     * Deletes the signed-in player on the server. The checks produce at most one error, reported
     * through onSignOutFinish; otherwise isInProgressSign is set and playerDeleteResult handles
     * the answer.
     */
    @Synchronized
    fun playerDelete(listener: AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val resultAPI: ResultAPI? = when {
            !isSetup -> ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[delete] Need AuthV4 setup first"
            )

            isInProgressSign -> ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "[delete] Sign is already in progress"
            )

            playerInfo == null -> ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[delete] Need sign in first."
            )

            else -> null
        }

        resultAPI?.run {
            LoggerImpl.w(AuthV4.TAG, getErrorMessage())
            onSignOutFinish(this, fApiName, listener)
            return
        }

        // playerInfo cannot be null here, since the null case returned above; let only gives it a
        // non-null name.
        playerInfo?.let { pInfo ->
            isInProgressSign = true
            AuthV4Network.playerDelete(pInfo) { resultApi, delete ->
                playerDeleteResult(fApiName, listener, resultApi, delete)
            }
        }
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(PermissionViewDataCallback(fApiName, listener))
    }

    /**
     * Signs out with a listener that ignores the result; it goes through signOut's own checks, so
     * it does nothing before setup or while a sign is in progress.
     */
    fun reset() {
        signOut(object : AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
            }
        })
    }

    /**
     * Removes every stored agreement key and writes the properties at once; a later setup then has
     * no stored agreements to fall back on.
     */
    fun resetAgreement() {
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue("authv4.agreement_sent_player_list")
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        Property.INSTANCE.writeProperties()
    }

    /**
     * A closed setup dialog ends setup with AuthV4CancelDialog (-6).
     */
    fun onSetupCanceled() {
        onSetupFail(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    // activity
    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    // local variable initialize
    internal fun memoryReset() {
        // Clears in-memory sign-in state only; isSetup, recentCustomSignInAuthKey and stored data
        // are left as they are.
        isAutoSignIn = false
        isInProgressSign = false
        recentConflictPlayerInfo = null
        AuthV4Account.memoryReset()
    }

    // hashed di
    private fun getHashedDiResult(
        listener: AuthV4GetHashedDiListener,
        resultApi: ResultAPI,
        message: String?
    ) {
        LoggerImpl.d("[AuthV4] getHashedDi: ${resultApi.getResult()}")
        listener.onAuthV4GetHashedDi(resultApi, message ?: "")
    }

    /**
     * Writes an API's callback result to the log; the flag marks results found before any request
     * was sent.
     */
    private fun sendLog(apiName: String, code: ResultAPI.Code, result: Int, flag: Boolean) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, "result: $result, code: $code, flag: $flag")
    }

    /**
     * The three profile error helpers below differ only in name. Each logs, writes a callback log
     * with flag true and calls the listener with an empty list.
     */
    private fun postProfileNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4GetProfile(resultAPI, arrayListOf())
    }

    private fun postProfileNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4GetProfile(resultAPI, arrayListOf())
    }

    private fun postProfileInvalidList(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4GetProfile(resultAPI, arrayListOf())
    }

    /**
     * Fetches profiles for the given player ids. The checks run in order and each failure is
     * posted; an empty list passes the checks and goes to the server as it is.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] Need AuthV4 setup first")
            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProfile] Need AuthV4 setup first"
            ).run {
                mainLooperHandler.post {
                    postProfileNotSetup(fApiName, this, listener)
                }
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            ).run {
                mainLooperHandler.post {
                    postProfileNeedSignIn(fApiName, this, listener)
                }
            }
            return
        }

        if (playerIdList == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] player id list is null.")
            ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                "[getProfile] player id list is null."
            ).run {
                mainLooperHandler.post {
                    postProfileInvalidList(fApiName, this, listener)
                }
            }
            return
        }

        AuthV4Network.ProfileApi.getPlayer(playerIdList) { api: ResultAPI, list ->
            onProfileFetched(playerInfo, fApiName, listener, api, list)
        }
    }


    /**
     * The three friend-list error helpers below differ only in name; each reports a null map and
     * logs with flag true.
     */
    private fun postFriendsNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener?,
        providerType: ProviderType
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun postFriendsInvalidProvider(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener?,
        providerType: ProviderType
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun postFriendsNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener?,
        providerType: ProviderType
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    /**
     * Builds a map from a provider's friends to player ids. After the checks the provider's friend
     * list is requested, and a worker thread waits for it and resolves the ids; only the two
     * provider types named in the when are supported.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val instance = AuthV4ProviderAdapter.getInstance(providerType)
        // The holder lets ProviderFriendsListCallback replace the list that the worker thread
        // reads after the latch; it starts empty.
        val uidsRef = Ref.ObjectRef<ArrayList<String>>().apply {
            this.element = arrayListOf()
        }

        if (listener == null) {
            LoggerImpl.e(
                AuthV4.TAG,
                "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null."
            )
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.")
            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProviderFriendsList] Need AuthV4 setup first."
            ).run {
                mainLooperHandler.post {
                    postFriendsNotSetup(fApiName, this, listener, providerType)
                }
            }
            return
        }

        if (instance == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] invalid ProviderType.")
            ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "[getProviderFriendsList] invalid ProviderType."
            ).run {
                mainLooperHandler.post {
                    postFriendsInvalidProvider(fApiName, this, listener, providerType)
                }
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.")
            ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[getProviderFriendsList] Need sign in first."
            ).run {
                mainLooperHandler.post {
                    postFriendsNeedSignIn(fApiName, this, listener, providerType)
                }
            }
            return
        }

        // start thread ----------------------------
        val latch = CountDownLatch(1)

        // Any other type is answered with AuthV4NotSupportedProviderType (-2) directly on the
        // caller's thread, not posted.
        when (providerType) {
            ProviderType.FACEBOOK, ProviderType.VK -> {
                instance.getFriends(
                    ProviderFriendsListCallback(
                        uidsRef,
                        listener,
                        providerType,
                        latch
                    )
                )

                // Started right after getFriends; it blocks on the latch, so the waits stay off
                // the caller's thread.
                Thread {
                    resolveProviderFriends(latch, uidsRef, playerInfo, providerType, listener, fApiName)
                }.start()
            }

            else -> {
                LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.")
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProviderFriendsList] try Other provider : Fail."
                ).run {
                    listener.onGetProviderFriendsList(
                        this,
                        providerType,
                        null
                    )
                }
            }
        }
    }


    private fun postPlayerIdList(list: ArrayList<Long>, listener: AuthV4PlayerIdListListener?) {
        listener?.onAuthV4GetPlayerIdList(
            ResultAPI(0, ResultAPI.Code.Success, "success"),
            list
        )
    }

    /**
     * Get List of PlayerId on My PlayerAccount.
     */
    fun getStoredPlayerIdList(listener: AuthV4PlayerIdListListener?) {
        LoggerImpl.d(AuthV4.TAG, "getAccountPlayerIdList")

        // The not-setup result reaches the listener directly; the stored id list is read on the
        // caller's thread and the success is posted.
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getStoredPlayerIdList] Need AuthV4 setup first")

            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getStoredPlayerIdList] Need AuthV4 setup first"
            ).run {
                listener?.onAuthV4GetPlayerIdList(this, arrayListOf())
            }
            return
        }

        val playerIdList = AuthV4Account.getAccountPlayerIdList()

        mainLooperHandler.post {
            postPlayerIdList(playerIdList, listener)
        }
    }

    // resolve conflict
    private fun postConflictNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    /**
     * postConflictNotSetup and the helpers below differ only in name and in the log flag: the
     * setup, in-progress, sign-in and no-instance cases log with true, the two invalid-conflict
     * cases with false.
     */
    private fun postConflictInProgress(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    private fun postConflictNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    private fun postConflictNoPlayerInfo(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            false
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    private fun postConflictNoProviderInfo(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            false
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    private fun postConflictSuccessNoInstance(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI)
    }

    /**
     * Drops a conflict by logging the conflicting provider out. The link is taken from the custom
     * or the built-in map depending on the stored custom key; with an adapter, isInProgressSign
     * stays set while ResolveConflictLogoutListener works, and without one the conflict is cleared
     * and success posted at once.
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")

        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val latestConflictData = AuthV4Impl.recentConflictPlayerInfo
        val latestCustomSignInAuthKey = AuthV4Impl.recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(
                AuthV4.TAG,
                "[resolveConflict] AuthV4ResolveConflictListener is null."
            )
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need AuthV4 setup first.")
            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[resolveConflict] Need AuthV4 setup first."
            ).run {
                Android.runOnMainThread {
                    postConflictNotSetup(fApiName, this, listener)
                }
            }
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Sign is already in progress.")
            ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "[resolveConflict] Sign is already in progress."
            ).run {
                Android.runOnMainThread {
                    postConflictInProgress(fApiName, this, listener)
                }
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need sign in first.")
            ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[resolveConflict] Need sign in first."
            ).run {
                Android.runOnMainThread {
                    postConflictNeedSignIn(fApiName, this, listener)
                }
            }
            return
        }

        // A guest conflict player counts as no conflict.
        if (latestConflictData == null || latestConflictData.isGuest()) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.")
            ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                "[resolveConflict] Conflict PlayerInfo is null."
            ).run {
                Android.runOnMainThread {
                    postConflictNoPlayerInfo(fApiName, this, listener)
                }
            }
            return
        }

        val providerInfo =
            if (latestCustomSignInAuthKey == null || latestCustomSignInAuthKey.isBlank()) {
                // The first value in the map's iteration order is used, so a conflict player with
                // several links resolves by that one only.
                latestConflictData.providerInfoData.values.iterator().run {
                    if (this.hasNext()) this.next()
                    else null
                }
            } else {
                latestConflictData.customProviderInfoData.values.iterator().run {
                    if (this.hasNext()) this.next()
                    else null
                }
            }

        if (providerInfo == null) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[resolveConflict] Conflict ProviderInfo is null. "
            )
            ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                "[resolveConflict] Conflict ProviderInfo is null. "
            ).run {
                Android.runOnMainThread {
                    postConflictNoProviderInfo(fApiName, this, listener)
                }
            }
            return
        }

        providerInfo.providerType.run providerType@{
            // The flag is set before the logout starts; the listener, type and api name travel
            // with ResolveConflictLogoutListener.
            isInProgressSign = true
            AuthV4ProviderAdapter.getInstance(this)?.run {
                this.logout(
                    ResolveConflictLogoutListener(this@providerType, fApiName, listener)
                )
            } ?: run {
                // With no adapter there is nothing to log out, so the conflict is dropped and
                // success reported directly.
                AuthV4Impl.recentConflictPlayerInfo = null
                AuthV4Impl.recentCustomSignInAuthKey = null
                isInProgressSign = false
                "[resolveConflict] ${this} Success (not instance)".run {
                    LoggerImpl.w(AuthV4.TAG, this)
                    ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        this
                    )
                }.run {
                    Android
                        .runOnMainThread {
                            postConflictSuccessNoInstance(fApiName, this, listener)
                        }
                }
            }
        }
    }

    /**
     * Resolves a conflict by choosing a player. Each failed check reports through onSignInFinish,
     * which clears isInProgressSign; after them the flag is set and the bind or switch path takes
     * over.
     */
    fun selectConflict(
        selectedPlayerId: Long,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val currentPlayerInfo = AuthV4Account.playerInfo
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
        if (null == recentConflictPlayerInfo || recentConflictPlayerInfo.isGuest()) {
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

        // The custom map is used only with a non-blank stored custom key, and firstOrNull takes a
        // single entry.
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
            internalSelectConflictBind(
                currentPlayerInfo,
                recentConflictPlayerInfo,
                recentConflictProviderInfo,
                fApiName,
                listener
            )
            return
        }
        internalSelectConflictSwitch(
            currentPlayerInfo,
            recentConflictProviderInfo,
            recentCustomSignInAuthKey,
            fApiName,
            listener
        )
    }

    /**
     * Changes the auto-login setting only before any session is restored or created. The two
     * session cases share AuthV4SessionExist and differ by error code: 20 when a player is in
     * memory, -8 when a stored session is waiting for auto sign-in.
     */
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
     * Accepts null, which clears the listener.
     */
    fun setCheckProviderListener(checkProviderListener: AuthV4.AuthV4CheckProviderListener?) {
        AuthV4Impl.checkProviderListener = checkProviderListener
    }

    /**
     * A null list leaves the configured permissions unchanged.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if (permission != null) {
            com.galvivo.core.Configuration.facebookPermissionList = permission
        }
    }

    /**
     * Unlike setCheckProviderListener, null is ignored here and the old listener stays.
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
        // Returns at once. The result reaches setupListener from AuthV4ImplSetup on setupScope, not from
        // this call.
        setupScope.launch {
            AuthV4ImplSetup(setupListener)(this)
        }
    }

    /**
     * Checks run in order and each failure is posted to the main thread; after them the adult
     * confirm view opens on the most recent activity and its listener reports.
     */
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
            mainLooperHandler.post {
                onAdultConfirmResult(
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
                onAdultConfirmResult(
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
                onAdultConfirmResult(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        AdultConfirmView(
            HiveActivity.recentActivity,
            AuthV4ImplShowAdultConfirmListener(
                fApiName = fApiName,
                listener = listener
            )
        ).let {
            it.show()
        }
    }

    /**
     * Returns at once; the permission flow runs in a coroutine on the main dispatcher and reports
     * to listener.
     */
    fun showAgeRangeUpdatePermission(description: String, listener: AuthV4.AuthV4GetAgeRangeListener) {
        LoggerImpl.d("[AuthV4] showAgeRangeUpdatePermission")
        CoroutineScope(Dispatchers.Main).launch {
            AuthV4ImplShowAgeRangeUpdatePermission(description, listener)()
        }
    }

    /**
     * A caller without a signed-in player, or without a ProviderType.HIVE link, goes straight to
     * the screen; only the not-setup case fails here.
     */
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
                onShowChatbotInquiryResult(
                    fApiName,
                    result,
                    listener
                )
            }
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)

        val membershipToken = AuthV4ProviderHive.getMembershipSession()

        // A HIVE player without a membership session fetches it before showing the chatbot.
        if (null != providerInfo && membershipToken.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { apiResult ->
                onChatbotInquiryPrepared(fApiName, additionalInfo, listener, apiResult)
            }
        } else {
            internalShowChatbotInquiry(fApiName, additionalInfo, listener)
        }
    }

    /**
     * Opens the conflict selection screen with display data for one or both players. Unlike
     * selectConflict and resolveConflict, a guest conflict player is not rejected. Each map is
     * matched to a player by its player_id, and the screen mode follows from which players
     * matched.
     */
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

        // Reads the field directly, so a custom-key conflict uses its custom link.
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
        val providerType = recentConflictProviderInfo.providerType

        // Start Job.
        isInProgressSign = true

        // isInProgressSign is already set here; if building the post data throws, onSignInFinish
        // reports the failure and clears it again.
        val did = HiveLifecycle.getDid()
        val postData: JSONObject = JSONObject().putCI()

        try {
            var currentPlayerInfoJson: JSONObject? = null
            var conflictPlayerInfoJson: JSONObject? = null
            currentPlayerData?.let {
                // A missing or non-numeric player_id throws here and is reported as
                // AuthV4JsonException by the catch below. A map whose id matches neither player is
                // ignored.
                val playerIdInData = (it["player_id"] as Number).toLong()
                if (currentPlayerInfo.playerId == playerIdInData) {
                    currentPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                } else if (recentConflictPlayerInfo.playerId == playerIdInData) {
                    conflictPlayerInfoJson = Android.mapToJSON(it) as JSONObject
                }
            }
            // Checked after the first map, so if both maps name the same player this one replaces
            // the first.
            conflictPlayerData?.let {
                val playerIdInData = (it["player_id"] as Number).toLong()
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
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

            when {
                // Both players matched gives bs, only the current one bind, only the conflict one
                // switch, and neither throws to the catch below.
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
                    throw Exception("currentPlayerData and conflictPlayerData are invalid.")
                }
            }

            // Current player first, then the conflict player, each only when present.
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

        val postDataStr = postData.toString()

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ConflictSelectionLifecycle(
                postData = postDataStr,
                conflictProviderType = providerType,
                listener = listener,
                fApiName = fApiName
            )
        )
    }

    /**
     * needLogin is false only when the under-13 age gate is off and a non-guest player is signed
     * in. A missing module is reported directly with CommonLibraryMissing (-13).
     */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        var needLogin = true
        if (!com.galvivo.core.Configuration.ageGateU13) {
            val playerInfo = AuthV4Account.playerInfo
            if (playerInfo != null && !playerInfo.isGuest()) {
                needLogin = false
            }
        }

        val module = HiveModuleManager.getHiveModule(DeviceManagement::class.java.name)
        val deviceManagement = module as? DeviceManagement
        if (deviceManagement != null) {
            deviceManagement.show(HiveActivity.recentActivity, HiveLifecycle.getAccount(), needLogin) {
                onShowDeviceManagementResult(listener, it)
            }
        } else {
            listener.onAuthV4ShowDeviceManagement(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveDeviceManagement"
                )
            )
        }
    }

    /**
     * The module result is converted by onShowIdentityVerificationResult; a missing module is
     * reported directly, not posted.
     */
    fun showIdentityVerification(listener: AuthV4.AuthV4ShowIdentityVerificationListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.TAG.let {
                LoggerImpl.e(it, "[showIdentityVerification] AuthV4ShowIdentityVerificationListener is null.")
            }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showIdentityVerification] need setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showIdentityVerification] need setup first."
            )
            mainLooperHandler.post { onShowIdentityVerificationFailure(fApiName, resultApi, listener) }
            return
        }

        val module = HiveModuleManager.getHiveModule(IdentityVerification::class.java.name)
        val identityVerification = module as? IdentityVerification
        if (identityVerification != null) {
            identityVerification.show(
                HiveActivity.recentActivity,
                ""
            ) { resultApi: ResultAPI, recentIdentity: IdentityVerification.Identity? ->
                onShowIdentityVerificationResult(fApiName, listener, resultApi, recentIdentity)
            }
        } else {
            ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "HiveIdentityVerification"
            ).also {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, it.toString())
                listener.onAuthV4ShowIdentityVerification(it, null)
            }
        }
    }

    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[showInquiry] AuthV4ShowInquiryListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showInquiry] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showInquiry] Need AuthV4 setup first."
            )
            mainLooperHandler.post { notifyShowInquiry(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        // The session is fetched first only when the player has a HIVE provider entry and
        // membershipSession is null or blank. With no HIVE entry, or with a session already held,
        // the inquiry opens directly. On the fetch path, onInquirySessionFetched continues with the
        // fetch result.
        if (!(providerInfo == null || AuthV4ProviderHive.getMembershipSession().isNullOrBlank().not())) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                onInquirySessionFetched(fApiName, listener, it)
            }
            return
        }

        internalShowInquiry(fApiName, listener)
    }

    /**
     * Uses the same session rule as showInquiry: the session is fetched first only with a
     * ProviderType.HIVE link and no membership session.
     */
    override fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[showMyInquiry] AuthV4ShowMyInquiryListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showMyInquiry] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showMyInquiry] Need AuthV4 setup first."
            )
            mainLooperHandler.post { notifyShowMyInquiry(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        if (!(providerInfo == null || AuthV4ProviderHive.getMembershipSession().isNullOrBlank().not())) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                onMyInquirySessionFetched(fApiName, listener, it)
            }
            return
        }

        internalShowMyInquiry(fApiName, listener)
    }

    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[showProfile] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showProfile] Need AuthV4 setup first") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post { notifyShowProfile(fApiName, resultApi, listener) }
            return
        }

        if (null == playerInfo) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[connect] Need sign in first.") }
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post { notifyShowProfileNeedSignIn(fApiName, resultApi, listener) }
            return
        }

        // Zero and negative ids are rejected before any session fetch.
        if (playerId <= 0L) {
            val message = "[showProfile] invalid player id - ${playerId}"
            AuthV4.TAG.let { LoggerImpl.w(it, message) }
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                message
            )
            mainLooperHandler.post { notifyShowProfileInvalidPlayerId(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        // This check reads userToken, not membershipSession. When a HIVE provider entry exists and
        // userToken is null or blank, the session is fetched from playerInfo first and
        // onProfileSessionFetched continues. Otherwise the profile opens directly on the most recent
        // activity.
        if (!(providerInfo == null || AuthV4ProviderHive.userToken.isNullOrBlank().not()))
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                onProfileSessionFetched(fApiName, playerInfo, playerId, listener, it)
            } else {
            internalShowProfile(fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener)
        }
    }

    /**
     * Opens the sign-in screen only when no player is stored or in memory. The flag is set before
     * the post data is built, and every failure below reports through onSignInFinish, which clears
     * it.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val tag = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[showSignIn] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showSignIn] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showSignIn] Need AuthV4 setup first")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showSignIn] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showSignIn] Sign is already in progress")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (null == AuthV4Account.readPlayerInfo() && null == AuthV4Account.playerInfo) {
            isInProgressSign = true

            val did = HiveLifecycle.getDid()
            val jsonObj = JSONObject().putCI()

            // property에 동의한 약관에 대한 정보가 있으면 씁니다.
            val agreementData: String? = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
            // Unreadable stored agreements become null and are sent as JSON null, the same as no
            // agreements.
            val agreedDataJson = if (!agreementData.isNullOrBlank()) {
                try {
                    JSONArray(agreementData)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                    null
                }
            } else null

            try {
                jsonObj.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                jsonObj.put(HiveKeys.KEY_did, did)
                jsonObj.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
                jsonObj.put(HiveKeys.KEY_os_version, Android.OSVersion)
                jsonObj.put(HiveKeys.KEY_os_api_level, "${Android.OSVersionCode}")
                jsonObj.put(HiveKeys.KEY_os, Platform.getPlatform())
                jsonObj.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonObj.put(HiveKeys.KEY_country, Android.country)
                jsonObj.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                // 동의한 약관이 없을 때는 null을 요청합니다.
                jsonObj.put(HiveKeys.KEY_agreement, agreedDataJson ?: JSONObject.NULL)
            } catch (e: Exception) {
                val errMessage = "[showSignIn] invalid post data. $e"
                AuthV4.TAG.let { LoggerImpl.w(it, errMessage) }
                val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, errMessage)
                onSignInFinish(resultApi, null, tag, listener)
                return
            }

            // The serialized JSON is what SignInLifecycle receives as its post data.
            val url = jsonObj.toString()
            HiveUiActivity.launch(HiveActivity.recentActivity, SignInLifecycle(url, tag, listener))
        } else {
            AuthV4.TAG.let {
                LoggerImpl.w(it, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.")
            }

            val resultApi = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4SessionExist,
                "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            )
            onSignInFinish(resultApi, null, tag, listener)
        }
    }

    /**
     * The terms screen opens on the most recent activity with the stored review url, empty when
     * none was saved; the in-progress refusal is delivered directly, not posted.
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[showTerms] AuthV4ShowTermsListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showTerms] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showTerms] Need AuthV4 setup first."
            )
            mainLooperHandler.post { notifyShowTerms(fApiName, resultApi, listener) }
            return
        }

        if (!isInProgressTerms.compareAndSet(false, true)) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[showTerms] is in progress.") }
            val resultApi = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "[showTerms] is in progress."
            )
            listener.onAuthV4ShowTerms(resultApi)
            return
        }

        val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url").orEmpty()
        AuthV4.TAG.let { LoggerImpl.d(it, "[showTerms] reviewUrl: $reviewUrl") }

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            TermsLifecycle(reviewUrl, listener, fApiName)
        )
    }

    /**
     * Plain provider sign-in: no web token and reSignIn false.
     */
    @Synchronized fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType, null, false, listener)
    }

    /**
     * Checks run in order, each failure through onSignInFinish. This method does not set
     * isInProgressSign itself.
     */
    @Synchronized fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val tag = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[signInWithAuthKey] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[signInWithAuthKey] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[signInWithAuthKey] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (authKey.isNullOrBlank()) {
            val errMessage = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(AuthV4.TAG, errMessage)
            LoggerImpl.wR(AuthV4.TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, errMessage)
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        // The check reads stored data only; an in-memory player alone does not block this sign-in
        // here.
        val saved = AuthV4Account.readPlayerInfo()
        if (null != saved) {
            AuthV4.TAG.let {
                LoggerImpl.w(it, "[signInWithAuthKey] Exist remain session. please SignOut first.")
            }
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4SessionExist,
                "[signInWithAuthKey] Exist remain session. please SignOut first."
            )
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        // Returns at once, and signInWithAuthKey then runs on the main dispatcher. The scope
        // is created per call and not kept.
        CoroutineScope(Dispatchers.Main).launch {
            signInWithAuthKey(authKey, tag, listener)
        }
    }

    /**
     * Signs in as a player from the stored list. The flag is set and the auto-login choice saved
     * before the sign-in starts, so the choice stays even when the sign-in fails.
     */
    @Synchronized fun signInWithStoredPlayerId(playerId: Long, useAutoSignIn: Boolean, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.TAG.let { LoggerImpl.e(it, "[signInWithStoredPlayerId] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithStoredPlayerId] Need AuthV4 setup first")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithStoredPlayerId] Sign is already in progress")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        if (null != AuthV4Account.readPlayerInfo()) {
            AuthV4.TAG.let {
                LoggerImpl.w(it, "[signInWithStoredPlayerId] Exist remain session. please SignOut first.")
            }
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4SessionExist,
                "[signInWithStoredPlayerId] Exist remain session. please SignOut first."
            )
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        // Looked up in the stored list by id; an unknown id reports AuthV4SessionNotExist.
        val saved = AuthV4Account.readPlayerInfoList(playerId)
        if (null == saved) {
            AuthV4.TAG.let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Not exist saved session.") }

            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4SessionNotExist,
                "[signInWithStoredPlayerId] Not exist saved session."
            )
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        isInProgressSign = true

        // 자동 로그인 설정을 저장합니다.
        LoggerImpl.d("[signInWithStoredPlayerId] set AuthV4Account.enableAutoLogin from useAutoSignIn : $useAutoSignIn")
        AuthV4Account.enableAutoLogin = useAutoSignIn

        internalSignInPlayer(saved, fApiName, false, listener)
    }

    private fun notifyShowInquiry(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    // A failed session fetch is reported on the main thread; otherwise the inquiry opens.
    private fun onInquirySessionFetched(apiName: String, listener: AuthV4.AuthV4ShowInquiryListener, resultApi: ResultAPI) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyShowInquiry(apiName, resultApi, listener) }
        } else {
            internalShowInquiry(apiName, listener)
        }
    }

    private fun notifyShowMyInquiry(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    private fun onMyInquirySessionFetched(apiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener, resultApi: ResultAPI) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyShowMyInquiry(apiName, resultApi, listener) }
        } else {
            internalShowMyInquiry(apiName, listener)
        }
    }

    private fun notifyShowProfile(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun notifyShowProfileNeedSignIn(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        notifyShowProfile(apiName, result, listener)
    }

    private fun notifyShowProfileInvalidPlayerId(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        notifyShowProfile(apiName, result, listener)
    }

    private fun onProfileSessionFetched(apiName: String, info: AuthV4.PlayerInfo, playerId: Long, listener: AuthV4.AuthV4ShowProfileListener, resultApi: ResultAPI) {
        if (resultApi.isFailure) {
            mainLooperHandler.post { notifyShowProfile(apiName, resultApi, listener) }
        } else {
            internalShowProfile(apiName, HiveActivity.recentActivity, info, playerId, listener)
        }
    }

    private fun notifyShowTerms(apiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowTermsListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener.onAuthV4ShowTerms(result)
    }

    /**
     * Signs out. After the checks the flag is set; a current player whose id is in the stored list
     * is signed out locally only, every other case signs out on the server first and then locally.
     */
    @Synchronized
    override fun signOut(listener: AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first")
            onSignOutFinish(ResultAPI(-7, AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"), fApiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Sign is already in progress")
            onSignOutFinish(ResultAPI(-3, AuthV4InProgress, "[signOut] Sign is already in progress"), fApiName, listener)
            return
        }

        isInProgressSign = true

        val currentPlayerInfo = AuthV4Account.readPlayerInfo()
        // For example with stored ids [11, 12]: current player 12 signs out locally only, while
        // current player 13, or no current player, goes through the network first.
        val isCurrentPlayer = if (currentPlayerInfo != null) {
            AuthV4Account.getAccountPlayerIdList().contains(currentPlayerInfo.playerId)
        } else {
            false
        }
        // A player whose id is in the stored list is signed out locally, otherwise through the network
        if (isCurrentPlayer) {
            LoggerImpl.d("[signOut] isCurrentPlayer : $isCurrentPlayer")
            internalSignOut(fApiName, listener)
            return
        }
        AuthV4Network.signOut(AuthV4Account.readPlayerInfo()) { api, signOut -> signOutResult(fApiName, listener, api, signOut) }
    }

    /**
     * The server's answer is only logged: the local session and the provider sessions are dropped
     * whatever it says, so a failed network sign-out still ends signed out on this device.
     */
    private fun signOutResult(
        fApiName: String,
        listener: AuthV4SignOutListener,
        resultApi: ResultAPI,
        signOut: SignOut?
    ) {
        LoggerImpl.d("[signOut] resultApi : $resultApi")
        internalSignOut(fApiName, listener)
    }

    /**
     * Adds the current player to the stored list. A stored and an in-memory player are both
     * required, and the list holds at most 50 ids, so with 50 stored the next one is refused.
     * Every result is posted through internalStorePlayerId.
     */
    fun storeCurrentPlayerId(listener: AuthV4StorePlayerIdListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Need AuthV4 setup first")
            internalStorePlayerId(ResultAPI(-7, AuthV4NotInitialized, "[storeCurrentPlayerId] Need AuthV4 setup first"), fApiName, listener)
            return
        }
        if (AuthV4Account.readPlayerInfo() == null || AuthV4Account.playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Need sign in first.")
            internalStorePlayerId(ResultAPI(-9, AuthV4NeedSignIn, "[storeCurrentPlayerId] Need sign in first."), fApiName, listener)
            return
        }
        if (AuthV4Account.getAccountPlayerIdList().size >= 50) {
            LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Can't save session more than 50.")
            internalStorePlayerId(ResultAPI(-9, AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Can't save session more than 50."), fApiName, listener)
            return
        }
        if (AuthV4Account.writePlayerInfoList().not()) {
            LoggerImpl.w(AuthV4.TAG, "[storeCurrentPlayerId] Save session failed.")
            internalStorePlayerId(ResultAPI(-8, AuthV4SessionProcessingFail, "[storeCurrentPlayerId] Save session failed."), fApiName, listener)
            return
        }
        internalStorePlayerId(ResultAPI(), fApiName, listener)
    }

    /**
     * Disconnects a provider by name. Known names map to a ProviderType and are looked up in the
     * built-in links; any other name is looked up in the custom links. The type, null for a custom
     * name, picks the branch in onDisconnectResult.
     */
    @Synchronized
    override fun disconnect(providerName: String?, listener: AuthV4DisconnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(ResultAPI(-7, AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first."), fApiName, listener)
            return
        }
        if (providerName.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] ProviderType is null.")
            onDisconnectFinish(ResultAPI(-1, AuthV4InvalidProviderType, "[disconnect] ProviderType is null."), fApiName, listener)
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Sign is already in progress.")
            onDisconnectFinish(ResultAPI(-3, AuthV4InProgress, "[disconnect] Sign is already in progress."), fApiName, listener)
            return
        }
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need sign in first.")
            onDisconnectFinish(ResultAPI(-9, AuthV4NeedSignIn, "[disconnect] Need sign in first."), fApiName, listener)
            return
        }
        val providerType = AuthV4.ProviderType.getProviderType(providerName)
        val providerInfo = if (providerType != null) {
            playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }
        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] this provider type is already disconnected, connect first.")
            onDisconnectFinish(
                ResultAPI(-1, AuthV4ProviderAlreadyDisconnected, "[disconnect] this provider type is already disconnected, connect first."),
                fApiName, listener
            )
            return
        }

        isInProgressSign = true

        AuthV4Network.disconnect(playerInfo, providerInfo) { api, result -> onDisconnectResult(providerType, playerInfo, providerName, fApiName, listener, api, result) }
    }

    @Synchronized
    override fun signIn(providerType: ProviderType, tokenFromWeb: String?, listener: AuthV4SignInListener?) {
        // Delegates with reSignIn false.
        signIn(providerType, tokenFromWeb, false, listener)
    }

    internal fun processGamerId(authKey: String, fApiName: String, listener: AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId(authKey)")
        // The auth key is passed on as loginProviderName.
        AuthV4Network.isGamerId(authKey) { api, isGamer, signature, url -> processCustomGamerIdResult(authKey, fApiName, listener, api, isGamer, signature, url) }
    }

    /**
     * Main sign-in entry. ProviderType.AUTO needs a stored session and every other type needs
     * none: AUTO with a stored player and another type without one go on, while the opposite pairs
     * are refused with AuthV4SessionNotExist or AuthV4SessionExist.
     */
    @Synchronized
    fun signIn(providerType: ProviderType, tokenFromWeb: String? = null, reSignIn: Boolean = false, listener: AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(ResultAPI(-7, AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first"), null, fApiName, listener)
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(ResultAPI(-3, AuthV4InProgress, "[SignIn] Sign is already in progress"), null, fApiName, listener)
            return
        }
        val playerInfo = AuthV4Account.readPlayerInfo()
        if (playerInfo != null) {
            if (providerType != ProviderType.AUTO) {
                LoggerImpl.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.")
                onSignInFinish(ResultAPI(-1, AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first."), null, fApiName, listener)
                return
            }
        } else if (providerType == ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(ResultAPI(-1, AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."), null, fApiName, listener)
            return
        }
        // The lock held by this method covers only the checks above; signInFlow runs later on a
        // background dispatcher, outside it.
        CoroutineScope(Dispatchers.Default).launch { signInFlow(reSignIn, providerType, tokenFromWeb, fApiName, listener) }
    }

    /**
     * Parcelable model for one agreement entry from the server, handed to the agreement UI and
     * read back in onAgreementUiResult. All fields are mutable and nullable except show and
     * version.
     */
    class Agreement : DataModel, Parcelable {
        var parameter: Map<String, String?>? = null
        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        /**
         * Stored in a Parcel by its value string, not by the constant name.
         */
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        /**
         * 0 by default, -1 when built by processAgreement from an entry without a version.
         */
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        var agreementExUrl: String? = null

        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                // Looks up a view mode by its value, not by its name
                private val map = HashMap<String, ViewMode>()

                init {
                    for (mode in values()) {
                        map[mode.value] = mode
                    }
                }

                /**
                 * Null or unknown values give null; processAgreement then falls back to OPTION.
                 */
                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }
            }
        }

        @JvmOverloads
        constructor(did: String?, country: String?, show: Boolean, viewMode: ViewMode, type: String?, url: String?, groupCode: String?, version: Int, reviewUrl: String?, scheme: String?, agreementExUrl: String? = null) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = viewMode
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        constructor(source: Parcel) {
            readFromParcel(source)
        }

        /**
         * Must read in the exact order writeToParcel writes. show is stored as 1 or 0 and VIEWMODE
         * by its value string, so an unknown value reads back as null.
         */
        private fun readFromParcel(source: Parcel) {
            did = source.readString()
            country = source.readString()
            show = source.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(source.readString())
            type = source.readString()
            url = source.readString()
            groupCode = source.readString()
            version = source.readInt()
            reviewUrl = source.readString()
            scheme = source.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "Agreement : \n" +
                    "  did: $did\n" +
                    "  country: $country\n" +
                    "  show: $show\n" +
                    "  VIEWMODE: $VIEWMODE\n" +
                    "  type: $type\n" +
                    "  url: $url\n" +
                    "  groupCode: $groupCode\n" +
                    "  version: $version\n" +
                    "  reviewUrl: $reviewUrl\n" +
                    "  scheme: $scheme\n"

        }

        /**
         * Writes ten values; parameter and agreementExUrl are not written, so they are null after
         * a round trip through a Parcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
         * needs to rebuild instances.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }
}
