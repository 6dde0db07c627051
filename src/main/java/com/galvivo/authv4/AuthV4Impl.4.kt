package com.galvivo.authv4

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

internal object AuthV4Impl : HiveAuthV4 {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others launched on this
     * dispatcher.
     */
    private val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    /**
     * Every listener callback is posted to the main thread through this handler.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())
    var isSetup = false
    var isAutoSignIn = false
    private var isInProgressSign = false
    private var internalAuthV4SetupListener: AuthV4SetupListener? = null

    private fun onAgreementNotShowFinish(continuation: CancellableContinuation<Boolean>) {
        var agreedDataJSONArray = JSONArray()
        // A missing, blank or unparsable stored value falls back to an empty array.
        Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                ?.takeIf { it.isNotBlank() }
                ?.runCatching {
                    agreedDataJSONArray = JSONArray(this)
                }?.onFailure {
                    agreedDataJSONArray = JSONArray()
                }

        onAgreementFinish(agreedDataJSONArray, continuation)
    }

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
                            // An agreement with neither a type nor a scheme is not stored and has
                            // no push side effect.
                            if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank())
                                return@forEach

                            val newAgreedData = JSONObject().apply {
                                put(HiveKeys.KEY_type, agreement.type)
                                put(HiveKeys.KEY_scheme, agreement.scheme)
                                put(HiveKeys.KEY_app_version, Android.appVersion)
                                put(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                                put(HiveKeys.KEY_country, agreement.country)
                                put(HiveKeys.KEY_language, Android.language)
                                put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                            }

                            // check replace
                            var isReplaced = false
                            for (index in 0 until agreedDataJSONArray.length()) {
                                val item = agreedDataJSONArray.optJSONObject(index)
                                // Only the first stored entry with the same type is replaced. A
                                // "terms" entry also needs a matching country, so terms for
                                // different countries are kept side by side. Any other type holds
                                // one entry per type.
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

                            // This is set even when the replacing entry is identical to the stored
                            // one, so any handled agreement causes a rewrite below.
                            isChanged = true

                            // The "agreement" query parameter of the scheme is Base64 text holding
                            // JSON. Push consent is only applied when "item" has a "push" key, and
                            // "night_push" defaults to false. A parse failure is rethrown, caught
                            // just below and logged, so one bad scheme never stops the loop over
                            // the remaining agreements.
                            try {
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

                // The data is saved only when the array is non-empty and an agreement was handled.
                // The sent-player list and the before-login flag are reset in the same write as
                // the new data.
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

        // This is set whenever the agreement UI returns, even for a null list or after an
        // exception above.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        // The in-memory array is handed on even when it was not persisted.
        onAgreementFinish(agreedDataJSONArray, continuation)
    }

    fun onCheckProviderFinish(result: ResultAPI, providerInfo: ProviderInfo?,  fApiName: String,  listener: AuthV4CheckProviderListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")
        LoggerImpl.iL(TAG, "onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    fun onConnectFinish(connectResult: ResultAPI,
                                      conflictPlayer: PlayerInfo?,
                                      fApiName: String,
                                      listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: ${conflictPlayer?.playerId}")
        val playerInfo = AuthV4Account.playerInfo

        // After a successful connect with a known player, the profile is refreshed first. The
        // listener then gets the connect result whatever the profile result was.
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

    fun onMaintenanceFail(buttonAction: MaintenanceDialog.MaintenanceActionType) {
        LoggerImpl.i(TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        // Every action except DONE reports code -17 with a DoExit code. DONE reports 0, but it
        // still goes through the setup-failure path.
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

    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) {
        LoggerImpl.i(TAG,"""
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())

        printLogRefSDKVersion()

        // isSetup and isAutoSignIn change only on success, but the setup listener below is called
        // on both success and failure.
        if(resultAPI.isSuccess) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            // "FirstInit" becomes "True" on the first successful setup, when no value is stored
            // yet. It becomes "False" on every later one.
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
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // Memory is reset only for the DoExit codes, so DONE keeps the current state.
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
            // A failed setup always reports auto sign-in as false with no did or provider list.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    fun onSignInFinish(signInResult: ResultAPI, playerInfo: PlayerInfo?, fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: $playerInfo")
        LoggerImpl.iR(TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: ${playerInfo?.playerId}")

        printLogRefSDKVersion()

        if(signInResult.isSuccess && playerInfo != null) {
            // The in-progress flag is cleared on the background dispatcher, and the callback is
            // only then posted to the main thread.
            CoroutineScope(defaultDispatcher).launch {
                isInProgressSign = false
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(TAG, fApiName, signInResult.toString())
                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        } else if (signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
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

    fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(TAG, "onSignOutFinish - \nresult: $result")
        // Auto sign-in is cleared only when sign-out succeeds. The listener is still called on
        // failure.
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

    private fun playerDeleteResult(
        fApiName: String,
        listener: AuthV4SignOutListener?,
        resultAPI: ResultAPI,
        delete: PlayerDelete,
    ) {
        LoggerImpl.d(TAG, "[delete] Result: $resultAPI")
        isInProgressSign = false

        // A failed delete is reported as the sign-out result. A successful one runs a full
        // sign-out.
        if (resultAPI.isFailure) {
            onSignOutFinish(resultAPI, fApiName, listener)
        } else {
            signOut(listener)
        }
    }

    private fun printLogRefSDKVersion() {
        // This runs off the caller's thread so reading the reference SDK version does not block
        // the callback path.
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.i(TAG, "[RefSDKVersion] ${ConfigurationImpl.getReferenceSDKVersion()}")
        }
    }

    fun processAgreement(response: GetAgreement.GetAgreementResponse, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.i(TAG,"[Setup. process Agreement]")

        // A blank review URL leaves any previously stored URL in place.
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
                                // An unknown or missing view mode falls back to OPTION, and a
                                // missing version becomes -1.
                                val viewMode = Agreement.ViewMode.getViewMode(it.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                val type = it.optString("type")

                                // A blank type drops only this entry. The exception is logged and
                                // the other entries are still read.
                                if (type.isNullOrBlank())
                                    throw Exception("invalid agreement type: $type")

                                val url = it.optString("url")
                                val group_code = it.optString("group_code")
                                val version = it.optInt("version", -1)
                                val review_url = it.optString("review_url")
                                val scheme = it.optString("scheme")

                                // The country of every agreement comes from the response, not from
                                // the individual entry.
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
                    agreements.forEach { item ->
                        if ((item.show && !item.url.isNullOrBlank()) || !item.scheme.isNullOrBlank())
                            add(item)
                    }
                }

                if(agreementList.isNotEmpty()) {
                    HiveUiActivity.launch(HiveActivity.recentActivity, object : HiveUiActivity.UiActivityListener {
                        override fun onCreate(activity: HiveUiActivity) {
                            // The UI activity is finished before the result is processed.
                            AgreementView(activity, agreementList) { result ->
                                activity.finish()
                                onAgreementUiResult(result, continuation)
                            }.show()
                        }
                    })
                } else {
                    // Every path that shows no UI still finishes with the previously stored agreed
                    // data.
                    onAgreementNotShowFinish(continuation)
                }
            } else {
                onAgreementNotShowFinish(continuation)
            }
        } else {
            onAgreementNotShowFinish(continuation)
        }
    }
}
