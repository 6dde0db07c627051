package com.galvivo.authv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4GetAgeRangeListener
import com.galvivo.AuthV4.AuthV4GetHashedDiListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4PlayerIdListListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.auth.MaintenanceDialog.MaintenanceExtraButton
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object AuthV4Impl : HiveAuthV4 {
    var isSetup = false
        private set

    var isAutoSignIn = false
        private set

    /**
     * While true, playerDelete and resolveConflict refuse to start and report -3 AuthV4InProgress.
     * It is set just before the network delete or provider logout begins, and memoryReset or the
     * no-adapter branch of resolveConflict clears it.
     */
    private var isInProgressSign = false
    private var recentConflictPlayerInfo: PlayerInfo? = null
    private var recentCustomSignInAuthKey: String? = null

    val mainLooperHandler = Handler(Looper.getMainLooper())

    var idpList = ArrayList<ProviderType>()
        private set
    var checkProviderListener: AuthV4CheckProviderListener? = null
        private set

    fun getAgeRange(listener: AuthV4GetAgeRangeListener) {
        LoggerImpl.d("[AuthV4] getAgeRange")
        // The sign-in check and the request run off the caller's thread. The listener is always
        // invoked on the main thread.
        CoroutineScope(Dispatchers.Default).launch {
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
                        ), ""
                    )
                }
                // An unsigned session ends the coroutine here, so no network request is made. The
                // listener gets -9 and an empty age range.
                return@launch
            }

            // The request is callback based, and its result is switched back to the main thread
            // before the listener runs.
            withContext(Dispatchers.IO) {
                AuthV4Network.getAgeRangeRequest { resultApi: ResultAPI, ageRange: String? ->
                    LoggerImpl.i("[AuthV4] getAgeRange ${resultApi.getResult()} $ageRange")

                    Android.runOnMainThread {
                        listener.onAuthV4GetAgeRange(resultApi, ageRange)
                    }
                }
            }
        }
    }

    // requires the HiveAdultConfirm module
    fun getHashedDi(listener: AuthV4GetHashedDiListener) {
        LoggerImpl.d("[AuthV4] getHashedDi")

        // Setup is checked before sign-in, so an uninitialised SDK always reports -7 even when no
        // one is signed in.
        val errorApi = when {
            !HiveLifecycle.isSetup() -> ResultAPI(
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

        // Unlike getProfile, these errors reach the listener at once on the calling thread.
        errorApi?.run {
            LoggerImpl.w("[AuthV4] getHashedDi: ${getErrorMessage()}")
            listener.onAuthV4GetHashedDi(this, null)
            return
        }

        // The module is looked up by the interface's class name. A missing module, or one that is
        // not an AdultConfirm, is reported as -13 CommonLibraryMissing.
        val adult = HiveModuleManager.getHiveModule(AdultConfirm::class.java.name) as? AdultConfirm
        if (adult == null) {
            LoggerImpl.w("[AuthV4] getHashedDi: HiveAdultConfirm library missing.")
            listener.onAuthV4GetHashedDi(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveAdultConfirm library missing."
                ), null
            )
            return
        }

        adult.getHashedDi { resultApi, message ->
            getHashedDiResult(listener, resultApi, message)
        }
    }

    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType
    ): MaintenanceModel {
        // The main action and each extra button's action go through the same mapping.
        val action = getMaintenanceActionType(authV4MaintenanceInfo.getAction())
        val exButtons = authV4MaintenanceInfo.getExButtons()
        // A null list of extra buttons yields an empty list here, and an empty list is passed on
        // as null.
        val extraButtons = ArrayList<MaintenanceExtraButton>().apply {
            exButtons?.forEach { exButton ->
                this.add(
                    MaintenanceExtraButton(
                        getMaintenanceActionType(exButton.getAction()),
                        exButton.getUrl(),
                        exButton.getButton()
                    )
                )
            }
        }

        return MaintenanceModel(
            authV4MaintenanceInfo.getTitle(),
            authV4MaintenanceInfo.getMessage(),
            htmlMessage,
            authV4MaintenanceInfo.getButton(),
            action,
            authV4MaintenanceInfo.getUrl(),
            authV4MaintenanceInfo.getRemainingTime(),
            authV4MaintenanceInfo.getCustomerButton(),
            authV4MaintenanceInfo.getCustomerLink(),
            authV4MaintenanceInfo.getStartDate(),
            authV4MaintenanceInfo.getEndDate(),
            extraButtons.ifEmpty { null },
            maintenanceDialogType
        )
    }

    /**
     * Synchronized so that two playerDelete calls cannot both pass the isInProgressSign check
     * before either sets it. The check order is setup, then in progress, then sign-in, and the
     * first failing check decides the error.
     */
    @Synchronized
    fun playerDelete(listener: AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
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

        // The flag is set only after all checks pass, so a rejected call never leaves it set.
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
        PermissionImpl.requestPermissionViewData(requestPermissionViewDataCallback(fApiName, listener))
    }

    /**
     * The sign-out result is ignored, because the no-op listener discards it.
     */
    fun reset() {
        signOut(object : AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
            }
        })
    }

    fun resetAgreement() {
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue("authv4.agreement_sent_player_list")
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        // The properties are written once, after all five keys have been removed.
        Property.INSTANCE.writeProperties()
    }

    fun onSetupCanceled() {
        // A cancelled setup dialog is reported as a setup failure with -6 AuthV4CancelDialog and
        // an empty message.
        onSetupFail(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    // activity
    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    // local variable initialize
    internal fun memoryReset() {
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
        listener.onAuthV4GetHashedDi(resultApi, message)
    }

    private fun postProfileNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        // The last sendLog argument is true for these pre-check errors.
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        // The listener gets an empty list rather than null.
        listener?.onAuthV4GetProfileList(resultAPI, arrayListOf())
    }

    private fun postProfileNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4GetProfileList(resultAPI, arrayListOf())
    }

    private fun postProfileInvalidList(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4GetProfileList(resultAPI, arrayListOf())
    }

    /**
     * Checks run in order: listener, setup, sign-in, then player id list. Only the first failure
     * is reported.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

        // With no listener there is no one to report to, so the call only logs and does nothing
        // else.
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
                // Errors found synchronously are still posted to the main looper, so the listener
                // always runs on the main thread.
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

        // A null list is rejected, but an empty list is passed on to the request.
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
            profileResult(playerInfo, fApiName, listener, api, list)
        }
    }


    private fun profileResult(
        playerInfo: PlayerInfo,
        fApiName: String,
        listener: AuthV4GetProfileListener?,
        api: ResultAPI,
        list: ArrayList<PlayerInfo>
    ) {
        // This becomes the last sendLog argument. It is true only for a successful response with a
        // non-empty list, so a success with an empty list is logged as false.
        var temp = false
        if (api.getResult() == ResultAPI.RESULT_SUCCESS) {
            if (!list.isNullOrEmpty()) {
                // Only the first returned entry becomes the stored player info, and only when the
                // result is a success.
                val newPlayerInfo = list[0]
                // keep the values the profile response does not carry
                newPlayerInfo.playerToken = playerInfo.playerToken
                newPlayerInfo.guid = playerInfo.guid
                newPlayerInfo.signTypes = playerInfo.signTypes

                AuthV4Account.setPlayerInfo(newPlayerInfo)

                LoggerImpl.i(AuthV4.TAG, "[getProfile] Update PlayerInfo")

                temp = true
            } else {
                LoggerImpl.v(AuthV4.TAG, "[getProfile] PlayerInfo is null")
            }
        } else {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] ${api.getErrorMessage()}")
        }

        AuthV4.instance.sendLog(fApiName, api.getResultCode(), api.getResult(), temp)
        // The listener always receives the response list, whether or not the stored player info
        // was updated.
        listener?.onAuthV4GetProfileList(api, list)
    }


    private fun postFriendsNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener?,
        providerType: ProviderType
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        // A null friends list goes with every error result.
        listener?.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun postFriendsInvalidProvider(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener?,
        providerType: ProviderType
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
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
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    /**
     * The adapter is looked up before any check, but its absence is only reported after the
     * listener and setup checks pass.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
        val instance = AuthV4ProviderAdapter.getInstance(providerType)
        // The holder is shared between the provider callback and the worker thread, so both see
        // the same list object.
        val profileProviders = Ref.ObjectRef<ArrayList<Any>>().apply {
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

        // A provider type with no adapter is reported as -13 CommonLibraryMissing, not as an
        // unsupported type.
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

        when (providerType) {
            // Only FACEBOOK and VK support a friends list. Any other type gets -2
            // AuthV4NotSupportedProviderType, delivered at once on the calling thread rather than
            // posted.
            ProviderType.FACEBOOK, ProviderType.VK -> {
                instance.getFriends(
                    getProviderFriendsListCallback(
                        profileProviders,
                        listener,
                        providerType,
                        latch
                    )
                )

                // The worker is started after getFriends is issued and runs on its own thread, so
                // any waiting it does never blocks the caller.
                Thread {
                    friendsThreadTask(latch, profileProviders, playerInfo, providerType, listener, fApiName)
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


    /**
     * Always reports code 0 success, because the list has already been read.
     */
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

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getStoredPlayerIdList] Need AuthV4 setup first")

            ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getStoredPlayerIdList] Need AuthV4 setup first"
            ).run {
                // The setup error is delivered at once on the calling thread. The success result
                // is posted to the main looper.
                listener?.onAuthV4GetPlayerIdList(this, arrayListOf())
            }
            return
        }

        // The list is read on the calling thread before the post, so the listener gets the list as
        // it was at call time.
        val playerIdList = AuthV4Account.getAccountPlayerIdList()

        mainLooperHandler.post {
            postPlayerIdList(playerIdList, listener)
        }
    }

    /**
     * Completes through the same sign-out path as the error branches of playerDelete.
     */
    private fun playerDeleteResult(
        fApiName: String,
        listener: AuthV4SignOutListener?,
        resultAPI: ResultAPI,
        delete: PlayerDelete
    ) {
        onSignOutFinish(resultAPI, fApiName, listener)
    }

    // resolve conflict
    private fun postConflictNotSetup(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    private fun postConflictInProgress(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    private fun postConflictNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    private fun postConflictNoPlayerInfo(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        // Unlike the other conflict errors, invalid conflict data is logged with false as the last
        // sendLog argument.
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            false
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    private fun postConflictNoProviderInfo(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            false
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    private fun postConflictSuccessNoInstance(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ResolveConflictListener?
    ) {
        LoggerImpl.w(AuthV4.TAG, resultAPI.getErrorMessage())
        AuthV4.instance.sendLog(
            fApiName,
            resultAPI.getResultCode(),
            resultAPI.getResult(),
            true
        )
        listener?.onAuthV4ResolveConflict(resultAPI, null)
    }

    /**
     * Checks run in order: listener, setup, in progress, sign-in, conflict player, conflict
     * provider. Every error is delivered on the main thread.
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")

        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
        // Both conflict values are read once here, so every later check works on this snapshot.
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

        // A guest conflict player carries no provider to log out of, so it is reported the same
        // way as a missing conflict.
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

        // A non-blank custom sign-in key selects the custom provider map. Otherwise the regular
        // provider map is used. In both cases only the first value in the map's iteration order is
        // taken.
        val providerInfo =
            if (latestCustomSignInAuthKey == null || latestCustomSignInAuthKey.isBlank()) {
                latestConflictData.getProviderInfoData().values.iterator().run {
                    if (this.hasNext()) this.next()
                    else null
                }
            } else {
                latestConflictData.getCustomProviderInfoData().values.iterator().run {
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

        // The flag is set before logout starts. The logout callback built by
        // resolveConflictCallback then owns the rest of the flow.
        providerInfo.getProviderType().run providerType@{
            isInProgressSign = true
            AuthV4ProviderAdapter.getInstance(this)?.run {
                this.logout(
                    resolveConflictCallback(this@providerType, fApiName, listener)
                )
            } ?: run {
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
}
