/*
 * Singleton authentication layer that runs the initialize flow, the login, logout and sign-out
 * requests, emergency mode and a set of pass-through helpers. Initialization runs in order on a
 * coroutine: settings, domain list, agreement fetch, the show-or-skip decision, and then the
 * agreement UI or its skip path. It ends in the listener chosen by showAgreement, and
 * onInitializeSuccess finally sets isInitialize. Every public login, logout, sign-out and terms
 * call first checks isInitialize and, where relevant, isLoginInProgress, and answers through
 * onLoginFinish, onLogoutFinish or the listener directly. State is shared through in-memory fields
 * on this object and through persisted Property keys for session keys, vids, agreement state and
 * emulator data. Most listener callbacks are posted to the main looper, so they run after the
 * calling method returns.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import androidx.annotation.AnyThread
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthDataInterface.TAG
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl as logger
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.protocol.logincenter.PreLogin
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.protocol.logincenter.Update
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialAccount
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.net.URLDecoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Held as a Kotlin object, so every field below is process-wide and shared by all callers and all
 * initialize attempts.
 */
object AuthImpl : HiveAuth {
    /**
     * Callback kept in userAgreeListener through setUserAgreeListener and handed out by
     * getUserAgreeListener; the shown methods of this object never call it themselves.
     */
    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * initialize and initializeSDKV1 compare the Int from initializeSettings with
     * INITIALIZE_FLOW_PROCESS_SUCCESS. Any other value, including -99, skips the domain request
     * and the agreement steps and only clears isInProgressInitialize.
     */
    private const val INITIALIZE_FLOW_PROCESS_FAILED = -99
    private const val INITIALIZE_FLOW_PROCESS_SUCCESS = 0
    /**
     * Result codes passed to AfterAgreementListener.onAgreementUIFinish. executeModules and
     * onAgreementFinish only ever send ON_AGREEMENT_UI_FINISH together with true.
     */
    private const val ON_AGREEMENT_UI_FINISH = 0
    private const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 1
    /**
     * First element of the Triple from determineAgreementShowing, dispatched by showAgreement: 0
     * opens the agreement UI, 1 skips it, and 2 stores hold states. Any other value does nothing.
     * These numbers overlap with the ON_AGREEMENT codes but belong to a separate set.
     */
    private const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    private const val PROCESS_AGREEMENT_RESPONSE_ERROR = 2
    private const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0

    const val USER_AGREE_PRIVACY_SUCCESS = 1000
    const val USER_AGREE_SUCCESS = 0

    /**
     * sendAgreementLogWithVid returns at once while this is 0, so a vid-based agreement log is
     * only sent once other code has set it to a non-zero value.
     */
    internal var agreementShowValue = 0
    /**
     * onInitializeSuccess saves this as the agreement version for the current country.
     * setAgreementCountryAndVersionInfo only replaces a stored version when this one is larger.
     */
    internal var checkedAgreementVersion = 0
    /**
     * Write through setCurrentAccount so HiveLifecycle gets the same account. getAccountV1 hides
     * it while not initialized or while a login is running.
     */
    internal var currentAccount: AuthDataInterface.Account? = null
    /**
     * Set by showAgreement before the agreement step. executeModules and onAgreementFinish call
     * it, so if it is null the initialize flow stops there without a callback.
     */
    private var internalAfterAgreementListener: AfterAgreementListener? = null
    internal var internalAuthInitializeListener: AuthDataInterface.AuthInitializeListener? = null
    /**
     * bindLogin and showLoginSelection reject with -1 AuthInvalidSelectedAccountURL while this is
     * null or blank. memoryReset clears it.
     */
    internal var recentSelectAccountUrl: String? = null
    private var userAgreeListener: UserAgreeListener? = null
    /**
     * Guard shared by login, bindLogin, showLoginSelection, logout, signOut and getAccountV1.
     * login and showLoginSelection set it. Every rejecting branch of login clears it again, as do
     * the failure branches of the guest and update responses.
     */
    internal var isLoginInProgress = false
    /**
     * Set by showTerms before launching the terms UI. A second showTerms call while it is true
     * gets -3 AuthCanceled instead of a second screen.
     */
    internal var isInProgressTerms = false
    /**
     * Set only in onEmergencyMode and never cleared by the code here. While it is true, signOut
     * answers -2 AuthInvalidUser without a server request.
     */
    private var isEmergencyMode = false
    /**
     * Resolved by onInitializeSuccess from the init result, then changed by the guest, update,
     * logout and sign-out paths. requestUpdate only proceeds while it equals SELECT.
     */
    var loginType: AuthDataInterface.LoginType? = null
        internal set
    /**
     * Cleared at the start of initializeSettings and set only in onInitializeSuccess. Public calls
     * answer -7 AuthNotInitialized while it is false.
     */
    var isInitialize = false
        internal set
    /**
     * While true, initialize and initializeSDKV1 reply ExistSameAction on the main dispatcher.
     * Both clear it after their flow, whether or not settings succeeded.
     */
    internal var isInProgressInitialize = false
    internal var isInProgressInitializeV1 = false
    /**
     * Holds the vid of the agreement log request in flight. The request callback reads it, stores
     * it on success and then resets it to "".
     */
    private var currentLoginVid = ""

    /**
     * Read by checkMaintenancePopupAndFinishInitialize. When false, the maintenance request is
     * skipped and initialization succeeds straight away.
     */
    private var showsNoticePopup = true

    var peppermintCurrentUid = ""
    var peppermintCurrentSession = ""
    var peppermintCurrentPeppermint = ""

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling other coroutines started under
     * the same job.
     */
    private val defaultDispatcher = Dispatchers.Default + SupervisorJob()

    private val ioDispatcher = Dispatchers.IO + SupervisorJob()

    /**
     * Runs both initialize variants on the default dispatcher. The code here never cancels it, so
     * a flow keeps running after its caller has gone.
     */
    internal val initializeScope: CoroutineScope = CoroutineScope(defaultDispatcher)


    /**
     * Both listeners first send the agreement result (requestDidAndSendAgreement). SDKV4 then
     * resolves the login type, and SDKV1 runs the maintenance check before finishing.
     */
    @AnyThread
    private suspend fun setAfterShowAgreementListener(type: AuthInitHiveType) {
        // The stored listener replaces any earlier one, so the type of the most recent initialize
        // decides what runs after the agreement step.
        when (type) {
            AuthInitHiveType.SDKV4 -> {
                logger.i(TAG, "setAfterShowAgreementListener, SDKV4")
                setInternalAfterAgreementListener(AfterAgreementListenerV1())
            }
            AuthInitHiveType.SDKV1 -> {
                logger.i(TAG, "setAfterShowAgreementListener, SDKV1")
                setInternalAfterAgreementListener(AfterAgreementListenerV2())
            }
        }
    }

    @UiThread
    private fun checkMaintenance(
        forceClose: Boolean,
        fApiName: String,
        listener: AuthDataInterface.AuthMaintenanceListener,
        notice: GetNotice,
        info: AuthDataInterface.AuthMaintenanceInfo?
    ) {
        // The funnel log is sent for every notice response, including network and server failures,
        // before the result is examined.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // Three layers are checked in order. A transport failure gives -98, a server refusal gives
        // -8, and notice_show other than 1 gives success without info. Only a shown notice reaches
        // the dialog or app-update path.
        if (notice.response.result.isSuccess) {
            if (notice.response.isSuccess) {
                if (notice.response.notice_show == 1) {
                    // notice_action 1 opens a URL, 3 only closes, and 2 or any unknown value, for
                    // example 7, becomes EXIT.
                    val initialAction: MaintenanceDialog.MaintenanceActionType = when (notice.response.notice_action) {
                        1 -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
                        2 -> MaintenanceDialog.MaintenanceActionType.EXIT
                        3 -> MaintenanceDialog.MaintenanceActionType.DONE
                        else -> MaintenanceDialog.MaintenanceActionType.EXIT
                    }

                    // Each entry of button_list becomes an extra button made of action, url and
                    // label. An unknown action number falls back to DONE, and entries that are not
                    // objects are skipped. An exception skips only that entry, not the whole list.
                    val exButtons: MutableList<MaintenanceDialog.MaintenanceExtraButton> = mutableListOf()
                    val jsonArray = notice.response.button_list
                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            try {
                                val jsonObject = jsonArray.optJSONObject(i)
                                if (jsonObject != null) {
                                    val exAction = MaintenanceDialog.MaintenanceActionType.findValue(jsonObject.optInt("action")) ?: MaintenanceDialog.MaintenanceActionType.DONE
                                    val exUrl: String = jsonObject.optString("url")
                                    val exText: String = jsonObject.optString("button")
                                    exButtons.add(MaintenanceDialog.MaintenanceExtraButton(exAction, exUrl, exText))
                                }
                            } catch (e: Exception) {
                                logger.w(TAG, "[checkMaintenance] exButtons parse Exception: $e")
                            }
                        }
                    }

                    val ellipsisTitle: String = notice.response.notice_title
                    val ellipsisMessage: String = notice.response.notice_message
                    val buttonText: String = notice.response.notice_button
                    val initialActionUrl: String = notice.response.notice_url
                    // remaining_time is passed unchanged into the model as remainingTime for the
                    // dialog.
                    val serverThrottleRemainingTime: Int = notice.response.remaining_time

                    val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                        title = ellipsisTitle,
                        message = ellipsisMessage,
                        button = buttonText,
                        action = initialAction,
                        url = initialActionUrl,
                        remainingTime = serverThrottleRemainingTime,
                        exButtons = exButtons
                    )

                    // With forceClose the app update flow runs first, using the type derived from
                    // info. Without forceClose the notice is reported as success with info and no
                    // dialog opens.
                    if (forceClose) {
                        AppUpdate.launchAppUpdateFlow(AppUpdate.appUpdateType(info)) {
                            // A true result from the update flow means success is reported on the
                            // main thread, and the maintenance UI is not shown.
                            if (it) {
                                Handler(Looper.getMainLooper()).post {
                                    checkMaintenanceSuccess(notice, fApiName, listener, info)
                                }
                            } else {
                                // The dialog reports how it was closed to the listener.
                                HiveUiActivity.launch(
                                    HiveActivity.recentActivity,
                                    MaintenanceLifecycle(maintenanceModel, notice, fApiName, listener, info)
                                )
                            }
                        }
                    } else {
                        Handler(Looper.getMainLooper()).post {
                            checkMaintenanceSuccess(notice, fApiName, listener, info)
                        }
                    }
                } else {
                    // The notice is not to be shown, so success is reported with null info even
                    // when the request returned info.
                    Handler(Looper.getMainLooper()).post {
                        checkMaintenanceSuccessNoInfo(notice, fApiName, listener)
                    }
                }
            } else {
                // The server replied but marked the notice response unsuccessful, which gives -8
                // AuthResponseFailCheckMaintenance.
                Handler(Looper.getMainLooper()).post {
                    checkMaintenanceServerError(notice, fApiName, listener)
                }
            }
        } else {
            // The request itself failed, which gives -98 AuthNetworkErrorCheckMaintenance with the
            // transport result as the message.
            Handler(Looper.getMainLooper()).post {
                checkMaintenanceNetworkError(notice, fApiName, listener)
            }
        }
    }

    /**
     * Reports success and passes the maintenance info on, so the listener can act on the notice
     * that was shown.
     */
    private fun checkMaintenanceSuccess(
        notice: GetNotice,
        fApiName: String,
        listener: AuthDataInterface.AuthMaintenanceListener,
        info: AuthDataInterface.AuthMaintenanceInfo?
    ) {
        val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
        logger.apiCallbackLog(TAG, fApiName, result.toString())
        listener.onAuthMaintenance(result, info)
    }

    /**
     * Same success result as checkMaintenanceSuccess, but always with null info, used when
     * notice_show is not 1.
     */
    private fun checkMaintenanceSuccessNoInfo(
        notice: GetNotice,
        fApiName: String,
        listener: AuthDataInterface.AuthMaintenanceListener
    ) {
        val result = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
        logger.apiCallbackLog(TAG, fApiName, result.toString())
        listener.onAuthMaintenance(result, null)
    }

    /**
     * Error answer for a response that arrived but is not marked successful.
     */
    private fun checkMaintenanceServerError(
        notice: GetNotice,
        fApiName: String,
        listener: AuthDataInterface.AuthMaintenanceListener
    ) {
        val result =
            ResultAPI(-8, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : $notice")
        logger.apiCallbackLog(TAG, fApiName, result.toString())
        listener.onAuthMaintenance(result, null)
    }

    /**
     * Error answer for a failed transport. The message is the transport result, not the notice
     * body.
     */
    private fun checkMaintenanceNetworkError(
        notice: GetNotice,
        fApiName: String,
        listener: AuthDataInterface.AuthMaintenanceListener
    ) {
        val result =
            ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorCheckMaintenance, notice.response.result.toString())
        logger.apiCallbackLog(TAG, fApiName, result.toString())
        listener.onAuthMaintenance(result, null)
    }

    /**
     * Last step of the SDKV1 initialize path. It may run the maintenance check with forceClose
     * true, and it then reports initialization success marked as SDKV1.
     */
    internal fun checkMaintenancePopupAndFinishInitialize() {
        logger.i(TAG, "checkMaintenancePopupAndFinishInitialize, showNoticePopup : $showsNoticePopup")

        // The DID is read before the maintenance request, so the init result carries the value
        // from this moment.
        val initResult = AuthDataInterface.AuthInitResult(HiveLifecycle.getDid())

        if (showsNoticePopup) {
            // The maintenance result and info are ignored. Every outcome, including network
            // failure, continues to onInitializeSuccess with isSdkV1 true.
            checkMaintenance(true, object : AuthDataInterface.AuthMaintenanceListener {
                override fun onAuthMaintenance(result: ResultAPI, info: AuthDataInterface.AuthMaintenanceInfo?) {
                    onInitializeSuccess(initResult, true)
                }
            })
        } else {
            onInitializeSuccess(initResult, true)
        }
    }

    @WorkerThread
    private fun createAgreementCountryVersionInfo(jsonInfo: JSONObject?, agreementVersion: Int
        , countryCode: String): Boolean {
        // Adds or overwrites the country entry as {version, empty vid list} and persists the whole
        // object. For example {"US":{version 2}} plus country "KR" with version 3 keeps US and
        // adds KR. It returns false only if building or saving throws.
        return try {
            val copyJsonInfo = jsonInfo ?: JSONObject()

            val infoObj = JSONObject()
            infoObj.put("version", agreementVersion)
            infoObj.put("vid", JSONArray())

            // When jsonInfo is given, that object itself is changed. An existing entry for the
            // same country is replaced, which also empties its vid list.
            copyJsonInfo.put(countryCode, infoObj)

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, copyJsonInfo.toString())
            Property.INSTANCE.writeProperties()

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Compares the current emulator check with the emulator name and cause saved last time,
     * updates the saved values and sends an analytics log only when something changed. If nothing
     * is detected now and nothing was saved, nothing is stored or logged.
     */
    internal fun detectEmulator() {
        logger.i(TAG, "detectEmulator")
        // Both values default to "", which the branches below treat as "nothing saved yet".
        val emulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val cause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity: Activity = HiveActivity.recentActivity
        val emulatorDetector = EmulatorDetector(activity)
        try {
            val emulator: EmulatorDetector.Emulator? = emulatorDetector.checkEmulator()
            if (emulator != null) {
                // The clipboard copy and the toast happen only with logging turned on, and they
                // are posted to the main thread because both need UI access.
                if (Configuration.useLog) {
                    Android.runOnMainThread {
                        Android.copyToClipboard(
                            activity,
                            "EmulatorDetector",
                            emulator.cause
                        )
                        Toast.makeText(
                            HiveActivity.recentActivity,
                            emulator.emulatorName,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            // Saved "" with detected X stores X and logs it. Saved X with nothing detected logs X
            // with an empty cause and clears the cause. Saved X with detected X logs only if the
            // cause changed. Saved X with detected Y overwrites and logs Y.
            if (emulatorName.isEmpty() && emulator != null) {
                Property.INSTANCE.setValue("EmulatorDetector", emulator.emulatorName)
                Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulator.emulatorName, emulator.cause)
            } else if (emulatorName.isNotEmpty() && emulator == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(emulatorName, "")
                Property.INSTANCE.setValue("EmulatorDetector", emulatorName)
            } else if (emulatorName.isNotEmpty() && emulator != null) {
                if (emulatorName == emulator.emulatorName) {
                    if (cause !=
                        emulator.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(
                            emulatorName,
                            emulator.cause
                        )
                    }

                } else {
                    Property.INSTANCE.setValue("EmulatorDetector", emulator.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulator.cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(emulator.emulatorName, emulator.cause)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the version already accepted for the current country and the saved privacy state, and
     * returns SHOW when this is a first run or the server version is higher. Otherwise it returns
     * IGNORE. It runs on the IO dispatcher because it reads Property.
     */
    @WorkerThread
    internal suspend fun determineAgreementShowing(response: GetAgreement.GetAgreementResponse): Triple<Int, GetAgreement.GetAgreementResponse, Boolean> =
        withContext(ioDispatcher) {
            logger.i(TAG, "determineAgreementShowing")

            // A missing country or missing data gives -1, so any server version of 0 or more
            // counts as newer.
            var agreementEverVersion: Int = getAgreementVersionWithCountry(ConfigurationImpl.hiveCountry?.uppercase(Locale.ROOT) ?: "")

            val isFirst =
                Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) == AuthKeys.AGREEMENT_PRIVACY_VALUE_FIRST

            // Example: server version 3 with stored 2 gives true and shows the agreement. Server
            // version 2 with stored 2 gives false and skips it.
            val isVersionUp: Boolean = response.agreement_version > agreementEverVersion

            val isVidListContainsVid = false

            val isNeedToSaveVidData = isVidListContainsVid && !isVersionUp

            logger.i(TAG, "determineAgreementShowingNew, isFirst : $isFirst isVersionUp : $isVersionUp version : ${response.agreement_version}")

            // isFirst is checked before the version, so a first run shows the agreement whatever
            // the versions are. The third element is passed by showAgreement to
            // ignoreAgreementShowing as needToSave.
            when {
                isFirst -> {
                    return@withContext Triple(PROCESS_AGREEMENT_SHOW_AGREEMENT, response, false)
                }
                isVersionUp -> {
                    return@withContext  Triple(PROCESS_AGREEMENT_SHOW_AGREEMENT, response, false)
                }
                else -> {
                    if (response.agreement_show == 1) {
                        return@withContext  Triple(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, response, isNeedToSaveVidData)
                    }
                    return@withContext  Triple(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, response, isNeedToSaveVidData)
                }
            }
        }

    /**
     * When no Google provider adapter exists, onComplete runs at once. Otherwise it runs through
     * the logout listener, so the caller always gets exactly one completion path.
     */
    private fun disconnectGoogleProvider(onComplete: () -> Unit) {
        val googleAdaptor = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.GOOGLE)
        if (googleAdaptor == null) {
            logger.i(TAG, "[disconnectGoogleProviderAfterLogout] not exist Google provider session")
            onComplete()
            return
        }

        googleAdaptor.logout(GoogleProviderLogoutListener(onComplete))
    }

    /**
     * Common end of the skip and error agreement paths. It marks the privacy state completed
     * unless it is on HOLD, then hands control to the after-agreement listener.
     */
    private fun executeModules() {
        logger.i(TAG, "executeModules")

        // A HOLD state is left as it is, so a failed agreement fetch is not turned into completed
        // consent.
        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) != AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD) {
            logger.i(TAG, "executeModules, set agreement privacy : completed")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_PRIVACY_STATE,
                AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED
            )
            Property.INSTANCE.writeProperties()
        }

        getInternalAfterAgreementListener()?.onAgreementUIFinish(ON_AGREEMENT_UI_FINISH, true)
    }

    /**
     * Returns the stored agreement version for the country, or -1 when the property is missing,
     * the country key is absent, or the JSON cannot be parsed.
     */
    internal fun getAgreementVersionWithCountry(countryCode: String): Int {
        val versionWithVidStr = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        var retValue = -1
        if (versionWithVidStr != null) {
            try {
                val jsonObject = JSONObject(versionWithVidStr)

                if (jsonObject.has(countryCode)) {
                    retValue = jsonObject.getJSONObject(countryCode).getInt("version")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return retValue
    }

    @UiThread
    private fun ignoreAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?, needToSave: Boolean) {
        logger.i(TAG, "ignoreAgreementShowing")

        if (needToSave && responseGetAgreementData != null)
            setAgreementCountryAndVersionInfo(ConfigurationImpl.hiveCountry, responseGetAgreementData.agreement_version)

        // A log state left on HOLD by an earlier fetch error is cleared here, because the
        // agreement was fetched this time.
        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY) == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
            logger.i(TAG, "ignoreAgreementShowing, reset agreement log")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
            Property.INSTANCE.writeProperties()
        }

        executeModules()
    }

    /**
     * Resets isInitialize before anything else. initializeSettingsInternal marks the flow in
     * progress and stores the listener that onInitializeSuccess and onInitializeFail later call, so
     * a new initialize replaces it.
     */
    internal suspend fun initializeSettings(listener: AuthDataInterface.AuthInitializeListener?, engagementListener: HiveUserEngagement.UserEngagementListener?): Int = withContext(defaultDispatcher)  {
        isInitialize = false

        // The returned code decides in initialize and initializeSDKV1 whether the domain and
        // agreement steps run at all.
        var returnValue = initializeSettingsInternal(engagementListener, listener)

        logger.i(TAG, "initializeSettings - authSdkVersion4")

        return@withContext returnValue
    }

    @UiThread
    private fun internalAccountLogin(fApiName: String, listener: AuthDataInterface.AuthLoginListener) {
        logger.i(TAG, "[Login] [internalAccountLogin]")

        val activityIntent = Intent()
        val selectValue = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        // The clear-background extra is added only when the dialog-clear flag is off and no
        // account session key is stored, that is, on a first account login.
        if (!SocialHiveImpl.getAuthDialogClear() && (selectValue == null || selectValue.isBlank())) {
            activityIntent.putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, activityIntent, AccountLoginActivityLifecycle(fApiName, listener, activityIntent))
    }

    @UiThread
    private fun internalGuestLogin(fApiName: String, listener: AuthDataInterface.AuthLoginListener) {
        logger.i(TAG, "[Login] [internalGuestLogin]")
        // Only the challenge is sent with the login request. The verifier is kept and passed to
        // completeGuestLogin for the session step.
        val codeVerifier = Crypto.generateCodeVerifier()
        val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
        // Only the challenge goes to the server. The verifier stays in this closure and reaches
        // completeGuestLogin on success.
        AuthNetwork.LoginCenter.guestLogin(codeChallenge).request { login ->
            when {
                // The outer check is the transport. The inner branches are the server result,
                // errno 10 for an invalid guest session, errno 2000 for a blocked user, and any
                // other value.
                login.response.result.isSuccess -> {
                    val did = HiveLifecycle.getDid()

                    if (login.response.isSuccess) {
                        // The session step runs on an IO coroutine. This branch does not clear
                        // isLoginInProgress itself.
                        CoroutineScope(Dispatchers.IO).launch {
                            completeGuestLogin(
                                login = login,
                                verifier = codeVerifier,
                                did = did,
                                fApiName = fApiName,
                                listener = listener
                            )
                        }

                    } else if (login.response.errno == 10) {
                        // The stored guest vid, type and session key are cleared and saved before
                        // the error is reported, so the next login starts without the old guest
                        // session.
                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                        Property.INSTANCE.writeProperties()
                        val errorMessage =
                            "[Login] [internalGuestLogin] invalid session"
                        logger.w(TAG, errorMessage)
                        // The stored login type becomes ACCOUNT, while the result passed to the
                        // listener still names GUEST, and currentAccount keeps the guest vid
                        // returned by the server.
                        loginType = AuthDataInterface.LoginType.ACCOUNT
                        setCurrentAccount(
                            AuthDataInterface.Account(
                                login.response.guestVid,
                                null,
                                did,
                                null
                            )
                        )
                        isLoginInProgress = false
                        onLoginFinish(
                            ResultAPI(
                                -9,
                                ResultAPI.Code.AuthInvalidGuestSession,
                                errorMessage
                            ),
                            AuthDataInterface.LoginType.GUEST,
                            currentAccount,
                            null,
                            fApiName,
                            listener
                        )
                    } else if (login.response.errno == 2000) {
                        val errorMessage =
                            "[Login] [internalGuestLogin] black list user : ${login.response.block_message}"
                        logger.w(TAG, errorMessage)
                        // block_action 1 makes the dialog exit, and 2 or any other value only
                        // closes it.
                        val initialAction: MaintenanceDialog.MaintenanceActionType =
                            when (login.response.block_action) {
                                1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                                2 -> MaintenanceDialog.MaintenanceActionType.DONE
                                else -> {
                                    MaintenanceDialog.MaintenanceActionType.DONE
                                }
                            }
                        val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                            title = login.response.block_title,
                            message = login.response.block_message,
                            htmlMessage = login.response.block_html_message,
                            button = login.response.block_button,
                            action = initialAction,
                            url = "",
                            remainingTime = -1,
                            dialogType =  MaintenanceDialog.MaintenanceDialogType.BLACKLIST,
                            customerButton = login.response.block_customerButton,
                            customerLink = login.response.block_customerLink
                        )
                        // The blocked-user dialog receives the login response, DID and error text.
                        // isLoginInProgress is not cleared in this branch.
                        HiveUiActivity.launch(
                            HiveActivity.recentActivity,
                            GuestLoginLifecycle(maintenanceModel, login, did, errorMessage, fApiName, listener)
                        )
                    }
                    else {
                        // Any other server errno gives -8 AuthServerResponseNotSuccessful with no
                        // account.
                        logger.w(TAG, "[Login] [internalGuestLogin] guest login developer error.")
                        isLoginInProgress = false
                        val errorMessage = "[Login] [internalGuestLogin] guest login developer error."
                        val result = ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, errorMessage)

                        onLoginFinish(
                            result,
                            AuthDataInterface.LoginType.GUEST,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    }
                }

                else -> {
                    // Transport failure of the guest request gives -5 AuthNetworkErrorGuestLogin
                    // and clears the in-progress guard.
                    val errorMessage = "[Login] [internalGuestLogin] network error."
                    logger.w(TAG, errorMessage)
                    isLoginInProgress = false
                    val result = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorGuestLogin, errorMessage)
                    onLoginFinish(
                        result,
                        AuthDataInterface.LoginType.GUEST,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * True only when the saved privacy state is exactly COMPLETED. HOLD, AGREE, a missing value or
     * any other value gives false.
     */
    internal fun isCheckedAgreement(): Boolean {
        logger.d(TAG, "isCheckedAgreement")
        val agreementSavedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        if (agreementSavedState != null && agreementSavedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            logger.d(TAG, "user already saw agreement (agreementSavedState)")
            return true
        }
        return false
    }

    /**
     * Decides whether an agreement log must be sent for this vid. It returns true only if the
     * current country entry exists and its vid list does not contain the vid.
     */
    private fun isNeedToSendLogWithVid(vid: String): Boolean {
        logger.i(TAG, "isNeedToSendLogWithVid")

        val countryStr = ConfigurationImpl.hiveCountry?.uppercase(Locale.ROOT)

        val versionWithVidStr = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        // No country or no stored data means there is nothing to compare against, so no log is
        // sent.
        if (countryStr == null || versionWithVidStr == null || versionWithVidStr.isBlank()) {
            logger.i(TAG, "isNeedToSendLogWithVid, not need to process")
            return false
        }

        try {
            logger.i(TAG, "isNeedToSendLogWithVid, need to process")
            val jsonObject = JSONObject(versionWithVidStr)
            // getJSONObject and getJSONArray throw when the country entry or its vid list is
            // missing. The catch below then returns false.
            val vidArray = jsonObject.getJSONObject(countryStr).getJSONArray("vid")

            // Example: stored vid list ["a","b"] with vid "b" returns false, and with vid "c"
            // returns true.
            for (i in 0 until vidArray.length()) {
                if (vidArray.getString(i) == vid)
                    return false
            }

            return true
        } catch (e: Exception) {
            logger.w(TAG, "isNeedToSendLogWithVid, exception : $e")
            e.printStackTrace()
        }

        return false
    }

    @UiThread
    private fun handleLogoutResponse(fApiName: String, listener: AuthDataInterface.AuthLogoutListener, logout: Logout) {
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.writeProperties()
        AuthAccount.removeToken()

        // With a known uid the logout UI finishes the flow. Without one the account is cleared and
        // success is reported at once.
        val checkCurrentAccount = currentAccount
        if (checkCurrentAccount != null && !checkCurrentAccount.uid.isNullOrBlank()) {
            val activityIntent = Intent()
            HiveUiActivity.launch(HiveActivity.recentActivity, activityIntent, LogoutLifecycle(fApiName, listener))
        } else {
            setCurrentAccount(null)
            // After a logout without a uid the next login type is ACCOUNT.
            loginType = AuthDataInterface.LoginType.ACCOUNT
            onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
        }
    }

    @UiThread
    private fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse?) {
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
        Property.INSTANCE.writeProperties()

        Handler(Looper.getMainLooper()).post {
            if (responseGetAgreementData != null) {
                // authV1Agreement selects the stand-alone UserAgreeDialog activity. Otherwise the
                // agreement goes through the ProcessAgreementLifecycle flow in processAgreementShowing.
                if (ConfigurationImpl.authV1Agreement) {
                    logger.d(TAG, "[needAgreementShowing] set auth v1 style agreement")

                    // The activity receives the version, the main URL and the extra URL from the
                    // agreement response.
                    val i = Intent(Configuration.context, UserAgreeDialog::class.java).apply {
                        putExtra("agreement_version", responseGetAgreementData.agreement_version)
                        putExtra("url", responseGetAgreementData.agreement_url)
                        putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url)
                    }

                    Configuration.context.startActivityCatching(i)
                } else {
                    logger.d(TAG, "[needAgreementShowing] set auth v4 style agreement")
                    processAgreementShowing(responseGetAgreementData)
                }
            }
        }
    }

    @AnyThread
    private fun onAgreementFinish() {
        HiveLifecycle.onAgreement()

        getInternalAfterAgreementListener()?.onAgreementUIFinish(
            ON_AGREEMENT_UI_FINISH,
            true
        )
    }

    @AnyThread
    internal fun onAgreementUiResult(agreementModels: ArrayList<AuthV4Impl.Agreement>?) {
        if (agreementModels != null && agreementModels.size == 1) {
            val agreement = agreementModels[0]
            if (agreement != null) {
                val encodedValueMap = agreement.parameter
                var key: String? = null

                if (encodedValueMap != null) {
                    // agreement is chosen over agreement_ex. If both parameters are empty, key
                    // stays null and neither branch stores anything.
                    if (!TextUtils.isEmpty(encodedValueMap["agreement"])) {
                        key = "agreement"
                    } else if (!TextUtils.isEmpty(encodedValueMap["agreement_ex"])) {
                        key = "agreement_ex"
                    }
                }

                if (TextUtils.equals("agreement", key)) {
                    // Saves version, scheme, the AGREE privacy state and the agreed-ever flag
                    // before reading the encoded payload, so these stay saved even if decoding
                    // fails.
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreement.version.toString())
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreement.scheme)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")

                    Property.INSTANCE.writeProperties()

                    if (encodedValueMap != null) {
                        val encodedValue = encodedValueMap[key]

                        if (encodedValue != null) {
                            // The parameter is Base64 decoded as UTF-8 bytes. A JSON parse failure
                            // is swallowed, so push consent is just not forwarded.
                            val decodeResult = encodedValue.toByteArray(Charsets.UTF_8).toBase64Decode()
                            if (decodeResult != null) {
                                try {
                                    val json = JSONObject(String(decodeResult, Charsets.UTF_8))

                                    val obj = json.optJSONObject("item")
                                    if (obj != null) {
                                        if (obj.has("push")) {
                                            // Both flags default to false when missing, and they
                                            // are forwarded only when the item object has a push
                                            // key.
                                            val remotePush = obj.optBoolean("push", false)
                                            val nightPush = obj.optBoolean("night_push", false)

                                            PushImpl.onAgreement(true, Push.RemotePush(
                                                remotePush,
                                                nightPush
                                            )
                                            )
                                        }
                                    }
                                } catch (e: java.lang.Exception) { }
                            }
                        }
                    }

                } else if (TextUtils.equals("agreement_ex", key) && encodedValueMap != null) {
                    val base64Value = encodedValueMap[key]
                    var json: JSONObject? = null

                    try {
                        // This value is URL-decoded first and then Base64 decoded with the CRLF
                        // flag. Any failure leaves json null.
                        json = JSONObject(String(Base64.decode(URLDecoder.decode(base64Value, "UTF-8"), Base64.CRLF), Charsets.UTF_8))
                    } catch (e: java.lang.Exception) { }

                    if (json != null) {
                        val sms = json.optInt("sms")
                        // optInt gives 0 for a missing sms key, so a payload without sms stores
                        // "0". Only values other than 0 and 1 store "null".
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, if (sms == 1) "1" else if (sms == 0) "0" else "null")
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreement.url)
                    } else {
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                    }

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")

                    Property.INSTANCE.writeProperties()
                }
            }
        }

        // Runs on every path, including a null list, a wrong size or failed decoding, so the
        // initialize flow always continues.
        onAgreementFinish()
    }

    /**
     * Returns true in stand-alone mode even when uid or uidSession is blank; then it does not sign
     * in. Outside stand-alone mode it does nothing and returns false.
     */
    fun onC2SModuleLogin(uid: String?, uidSession: String?, isGuest: Boolean = false): Boolean {
        if (HiveLifecycle.isStandAlone) {
            if (uid.isNullOrBlank().not() && uidSession.isNullOrBlank().not()) {
                val account = HiveLifecycle.HiveAccount().apply {
                    vid = null
                    this.uid = uid
                    did = HiveLifecycle.getDid()
                    vidSession = null
                    oauthToken = SocialAccount
                    this.uidSession = uidSession
                }
                HiveLifecycle.onSignIn(account)
                HiveLifecycle.isC2SGuest = isGuest
            }
            return true
        }
        return false
    }

    @AnyThread
    private fun onEmergencyMode(isC2SModule: Boolean = false) {
        logger.i(TAG, "Did call onEmergencyMode")
        isEmergencyMode = true

        val curAccount = currentAccount

        if (curAccount != null) {
            HiveLifecycle.onSignIn(curAccount)
        }
    }

    @UiThread
    internal fun onInitializeFail(resultAPI: ResultAPI) {
        printLogRefSDKVersion()
        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.onAuthInitialize(resultAPI, null)
        }
    }

    @UiThread
    internal fun onInitializeSuccess(authInitResult: AuthDataInterface.AuthInitResult, isSdkV1: Boolean = false) {
        printLogRefSDKVersion()
        setAgreementCountryAndVersionInfo(ConfigurationImpl.hiveCountry, checkedAgreementVersion)
        loginType = authInitResult.loginType
        AuthImpl.isInitialize = true
        // The first successful initialize stores "True" because nothing is saved yet. Every later
        // one stores "False".
        val FirstInit = Property.INSTANCE.getValue("FirstInit", "")
        if (FirstInit.isEmpty()) {
            Property.INSTANCE.setValue("FirstInit", "True")
        } else {
            Property.INSTANCE.setValue("FirstInit", "False")
        }
        Property.INSTANCE.writeProperties()

        HiveLifecycle.onInitializeFinished(isSdkV1)

        internalAuthInitializeListener?.onAuthInitialize(
            ResultAPI(),
            authInitResult
        )
    }

    @UiThread
    internal fun onLoginFail(
        resultAPI: ResultAPI,
        loginType: AuthDataInterface.LoginType?,
        apiName: String,
        listener: AuthDataInterface.AuthLoginListener
    ) {
        logger.w(TAG, "[AuthImpl] onLoginFail : $resultAPI")
        Handler(Looper.getMainLooper()).post {
            logger.apiCallbackLog(TAG, apiName, resultAPI.toString())
            listener.onAuthLogin(resultAPI, loginType, null, null)
        }
    }

    @UiThread
    internal fun onLoginFinish(
        resultAPI: ResultAPI,
        loginType: AuthDataInterface.LoginType?,
        targetAccount: AuthDataInterface.Account?,
        selectedAccount: AuthDataInterface.Account?,
        apiName: String,
        listener: AuthDataInterface.AuthLoginListener?
    ) {

        logger.w(TAG, "[AuthImpl] onLoginFinish : $resultAPI")

        printLogRefSDKVersion()

        if (resultAPI.isSuccess() && targetAccount != null) {
            // vidType is forced to v1, and uidSession is read from the saved social token, which
            // gives "" when none is stored.
            targetAccount.vidType = "v1"
            targetAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")

            targetAccount.vid?.let { sendAgreementLogWithVid(it) }
            // A RefundUser result does not sign in here. The repayment UI runs, and when it
            // completes the same login type and listener are passed to login again.
            if (resultAPI.code == ResultAPI.Code.RefundUser) {
                val repayment: Repayment? = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
                repayment?.let {
                    repayment.showRepayment(HiveActivity.recentActivity, targetAccount) {
                        // The rerun goes through all of login's checks again, including
                        // isLoginInProgress.
                        login(loginType, listener)
                    }
                } ?: run {
                    // Without the repayment module the listener gets -13 CommonLibraryMissing
                    // directly, not posted, and no sign-in happens.
                    val result = ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveIapV4:Repayment"
                    )
                    logger.apiCallbackLog(TAG, apiName, result.toString())
                    listener?.onAuthLogin(result, loginType, null, null)
                }
                return
            }

            // Sign-in and the callback are posted together, so HiveLifecycle has the account
            // before the listener runs.
            Handler(Looper.getMainLooper()).post {
                HiveLifecycle.onSignIn(targetAccount)
                logger.apiCallbackLog(TAG, apiName, resultAPI.toString())
                listener?.onAuthLogin(resultAPI, loginType, targetAccount, selectedAccount)
            }
        } else {
            // A failure, or a success without an account, only posts the result and does not sign
            // in.
            Handler(Looper.getMainLooper()).post {
                logger.apiCallbackLog(TAG, apiName, resultAPI.toString())
                listener?.onAuthLogin(resultAPI, loginType, targetAccount, selectedAccount)
            }
        }
    }

    @UiThread
    internal fun onLogoutFinish(
        resultAPI: ResultAPI,
        fApiName: String,
        listener: AuthDataInterface.AuthLogoutListener?
    ) {
        if (resultAPI.isSuccess()) {
            HiveLifecycle.onSignOut()
        }

        Handler(Looper.getMainLooper()).post {
            logger.apiCallbackLog(TAG, fApiName, resultAPI.toString())
            listener?.onAuthLogout(resultAPI)
        }
    }

    /**
     * Resolves the login type without a Play Games login, which gives neither player id nor player
     * name.
     */
    internal fun pgsLoginProc() {
        logger.i(TAG, "pgsLoginProc")
        processLoginType(false, null, null)
    }

    /**
     * Logs only whether session keys, social tokens and expiry values are present, never the keys
     * themselves. It runs on a separate coroutine, so it reads loginType as it is when the
     * coroutine runs.
     */
    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            if (loginType == AuthDataInterface.LoginType.ACCOUNT) {
                logger.i("[LoginCenter] Login server session key exists : ", (!Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).isNullOrBlank()).toString())
                logger.i("[LoginCenter] Login server session key expired : ", Property.INSTANCE.getValue(AuthKeys.AUTHENTICATION_COOKIE_EXP) ?: "")
            } else {
                val currentLoginSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY, "")
                logger.i("[LoginCenter] Login server session key exists : ", currentLoginSessionKey.isNotBlank().toString())
                logger.i("[LoginCenter] Login server session expiration time : ", Property.INSTANCE.getValue(AuthKeys.SESSION_EXPIRED_TIME, "0"))

                val currentSocialSessionKey = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")
                logger.i("[LoginCenter] Social server session key exists : ", currentSocialSessionKey.isNotBlank().toString())

                val currentPeppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT, "")
                logger.i("[LoginCenter] Social server peppermint exists : ", currentPeppermint.isNotBlank().toString())
            }
        }
    }

    @UiThread
    private fun processAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        logger.i(TAG, "[processAgreementShowing]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreementList = mutableListOf<AuthV4Impl.Agreement>()
        // Values are put into JSON and then read back with opt getters, so a failed put leaves
        // defaults such as "" or -1 instead of throwing.
        val createJson = JSONObject().apply {
            try {
                put("show", responseGetAgreementData.agreement_show == 1)
                put("view_mode", "require")
                put(
                    "type",
                    if (responseGetAgreementData.typeTerms) "terms" else "sms"
                )
                put("scheme", responseGetAgreementData.agreement_scheme)
                put("terms_id", "")
                put("version", responseGetAgreementData.agreement_version.toString())
                put("template", "")
                put("url", responseGetAgreementData.agreement_url)
                put("review_url", responseGetAgreementData.agreement_review_url)
            } catch (e: Exception) {
                logger.w("[processAgreementShowing] agreementJson put exception: $e")
            }
        }
        try {
            val show = createJson.optBoolean("show")
            // "require" is always put, so the OPTION fallback only applies if the view-mode lookup
            // returns null.
            val viewMode: AuthV4Impl.Agreement.ViewMode =
                AuthV4Impl.Agreement.ViewMode.getViewMode(createJson.optString("view_mode")) ?: AuthV4Impl.Agreement.ViewMode.OPTION
            val type = createJson.optString("type")
            if (type.isNullOrBlank()) {
                throw Exception("invalid agreement type: $type")
            }
            val url = createJson.optString("url")
            // group_code is never put above, so this is always "".
            val groupCode = createJson.optString("group_code")
            // version is stored as a string, and optInt converts it. For example "5" gives 5, and
            // a value that is not a number gives -1.
            val version = createJson.optInt("version", -1)
            val reviewUrl =
                createJson.optString("review_url")
            val scheme = createJson.optString("scheme")

            agreementList.add(
                AuthV4Impl.Agreement(
                    did = "",
                    country = responseGetAgreementData.hive_country,
                    show = show,
                    viewMode = viewMode,
                    type = type,
                    url = url,
                    groupCode = groupCode,
                    version = version,
                    reviewUrl = reviewUrl,
                    scheme = scheme,
                    agreementExUrl = null
                )
            )
        } catch (e: Exception) {
            logger.w("[processAgreementShowing] ResponseGetAgreementData agreement data exception: $e")
        }

        if (agreementList.isNotEmpty()) {
            // An agreement is kept when it is shown and has a URL, or when it has a scheme. A
            // hidden agreement with a blank scheme is dropped, and the flow then finishes without
            // UI.
            val filteredAgreements: ArrayList<AuthV4Impl.Agreement> = ArrayList(agreementList.filter {
                (it.show && !it.url.isNullOrBlank()) || !it.scheme.isNullOrBlank()
            })

            if (filteredAgreements.isNotEmpty()) {
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    ProcessAgreementLifecycle(
                        filteredAgreements
                    )
                )
            } else {
                onAgreementFinish()
            }
        } else {
            onAgreementFinish()
        }
    }

    /**
     * Called when the agreement fetch failed. It puts the privacy and log states on HOLD unless
     * each is already COMPLETED, and then continues like a skip.
     */
    private fun processGetAgreementResponseError() {
        logger.i(TAG, "processGetAgreementResponseError")

        val agreementSavedState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        val agreementLogProperty = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)

        if (agreementSavedState != AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            logger.i(TAG, "processGetAgreementResponseError, set agreement privacy : hold")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_PRIVACY_STATE,
                AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD
            )
            Property.INSTANCE.writeProperties()
        }

        if (agreementLogProperty != AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED) {
            logger.i(TAG, "processGetAgreementResponseError, set agreement log : hold")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_HOLD)
            Property.INSTANCE.writeProperties()
        }

        executeModules()
    }

    @UiThread
    private fun processLoginType(isPGSLogin: Boolean, pgsPlayerId: String?, pgsPlayerName: String?) {
        logger.i(TAG, "processLoginType")
        val value = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false")
        val isAuthorized = java.lang.Boolean.parseBoolean(value)

        val did = HiveLifecycle.getDid()
        var loginType = AuthDataInterface.LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)

        var vid: String? = null
        if (accountVid != null && !accountVid.isBlank()) vid = accountVid else if (guestVid != null && !guestVid.isBlank()) vid = guestVid

        var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        var sessionKeyAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        var targetSessionKey: String? = null
        if (sessionKeyAccount != null && !sessionKeyAccount.isBlank()) {
            targetSessionKey = sessionKeyAccount
        } else if (sessionKey != null && !sessionKey.isBlank()) {
            targetSessionKey = sessionKey
        }

        // Any session key gives AUTO, and a Play Games login also gives AUTO. Otherwise
        // IS_AUTHORIZED gives ACCOUNT, and the rest give GUEST. For example, no keys and
        // IS_AUTHORIZED "true" gives ACCOUNT without a request.
        loginType = when {
            targetSessionKey != null && !targetSessionKey.isBlank() -> AuthDataInterface.LoginType.AUTO
            isPGSLogin -> AuthDataInterface.LoginType.AUTO
            isAuthorized -> AuthDataInterface.LoginType.ACCOUNT
            else -> loginType
        }
        if (loginType == AuthDataInterface.LoginType.GUEST) {
            logger.i(TAG, "[processLoginType] request LoginCenter - preLogin")
            // preLogin asks whether this device already maps to an account. A full answer promotes
            // the device to ACCOUNT and saves IS_AUTHORIZED as true for later runs.
            AuthNetwork.LoginCenter.preLogin().request { preLogin ->
                if (preLogin.response.result.isSuccess) {
                    val result: AuthDataInterface.AuthInitResult
                    if (preLogin.response.isSuccess) {
                        // If any of vid, platform or uid is blank, the result stays GUEST with the
                        // stored authorization flag.
                        if (preLogin.response.vid.isNullOrBlank() || preLogin.response.platform.isNullOrBlank() || preLogin.response.uid.isNullOrBlank()) {
                            result = AuthDataInterface.AuthInitResult(isAuthorized, AuthDataInterface.LoginType.GUEST, did, isPGSLogin, pgsPlayerName, pgsPlayerId)
                        } else {
                            Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                            Property.INSTANCE.writeProperties()
                            result = AuthDataInterface.AuthInitResult(true, AuthDataInterface.LoginType.ACCOUNT, did, isPGSLogin, pgsPlayerName, pgsPlayerId)
                        }
                    } else {
                        result = AuthDataInterface.AuthInitResult(isAuthorized, AuthDataInterface.LoginType.GUEST, did, isPGSLogin, pgsPlayerName, pgsPlayerId)
                    }

                    onInitializeSuccess(result, false)
                } else {
                    // Only a transport failure fails initialization. A server-side failure still
                    // succeeds as GUEST.
                    onInitializeFail(
                        ResultAPI(
                            -98,
                            ResultAPI.Code.AuthNetworkErrorProcessLoginType,
                            ""
                        )
                    )
                }
            }
        } else {
            val result = AuthDataInterface.AuthInitResult(isAuthorized, loginType, did, isPGSLogin, pgsPlayerName, pgsPlayerId)
            onInitializeSuccess(result, false)
        }
    }

    /**
     * Same decision as processLoginType, but the outcome goes to the PreLoginListener as JSON.
     * Network failure gives -98 and null data.
     */
    private fun processLoginTypeSDKV1Callback(
        listener: PreLoginListener,
        isAuthorized: Boolean,
        guestSession: String?,
        authSession: String?,
        preLogin: PreLogin
    ) {
        if (preLogin.response.result.isSuccess) {
            var loginType = AuthDataInterface.LoginType.GUEST
            if (preLogin.response.isSuccess) {
                if (!(preLogin.response.vid.isNullOrBlank() || preLogin.response.platform.isNullOrBlank() || preLogin.response.uid.isNullOrBlank())) {
                    Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                    Property.INSTANCE.writeProperties()
                    loginType = AuthDataInterface.LoginType.ACCOUNT
                }
            }

            // org.json's put with a null value removes the key, so a missing guest or account
            // session leaves that key out of the JSON.
            val jsonData = JSONObject()
            try {
                jsonData.put("vid", preLogin.response.vid)
                jsonData.put("uid", preLogin.response.uid)
                jsonData.put("platform", preLogin.response.platform)
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", guestSession)
                jsonData.put("authSession", authSession)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            listener.onPreLoginFinish(
                ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    ""
                ), jsonData
            )
        } else {
            listener.onPreLoginFinish(
                ResultAPI(
                    -98,
                    ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""), null)
        }
    }

    /**
     * Runs only when the promotion module is registered. Otherwise the call does nothing.
     */
    internal fun requestPromotionDownloadInfo() {
        logger.i(TAG, "requestPromotionDownloadInfo: request promotion download info, CPI]")
        val promotionModule = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
        promotionModule?.requestDownloadInfo("v1")
    }

    @UiThread
    private fun handleUpdateResponse(
        fApiName: String,
        listener: AuthDataInterface.AuthLoginListener,
        codeVerifier: String,
        update: Update
    ) {
        when {
            update.response.result.isSuccess -> {
                val did = HiveLifecycle.getDid()
                // The UID is read from the social keys and passed on as uid to the update login,
                // and to the blocked-user dialog.
                val vid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")
                if (update.response.isSuccess) {
                    // The verifier created in requestUpdate is passed here for the session step.
                    CoroutineScope(Dispatchers.IO).launch {
                        requestUpdateLogin(
                            update = update,
                            verifier = codeVerifier,
                            uid = vid,
                            did = did,
                            fApiName = fApiName,
                            listener = listener
                        )
                    }

                } else if (update.response.errno == 2000) {
                    val errorMessage =
                        "[Login] [selectLogin] black list user : ${update.response.block_message}"
                    logger.w(TAG, errorMessage)
                    // block_action 1 makes the dialog exit, and every other value only closes it.
                    val initialAction: MaintenanceDialog.MaintenanceActionType =
                        when (update.response.block_action) {
                            1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                            2 -> MaintenanceDialog.MaintenanceActionType.DONE
                            else -> {
                                MaintenanceDialog.MaintenanceActionType.DONE
                            }
                        }
                    val maintenanceModel = MaintenanceDialog.MaintenanceModel(
                        title = update.response.block_title,
                        message = update.response.block_message,
                        htmlMessage = update.response.block_html_message,
                        button = update.response.block_button,
                        action = initialAction,
                        url = "",
                        remainingTime = -1,
                        dialogType =  MaintenanceDialog.MaintenanceDialogType.BLACKLIST,
                        customerButton = update.response.block_customerButton,
                        customerLink = update.response.block_customerLink
                    )
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        UpdateLifecycle(maintenanceModel, update, vid, did, errorMessage, fApiName, listener)
                    )
                } else {
                    // Setting loginType to AUTO means a later requestUpdate is refused until
                    // something sets SELECT again.
                    logger.i(TAG, "[selectLogin] UpdateUser error.")
                    loginType = AuthDataInterface.LoginType.AUTO
                    isLoginInProgress = false
                    val errorMessage = "[selectLogin] UpdateUser error."
                    val result = ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, errorMessage)
                    onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
                }
            }

            else -> {
                // Transport failure gives -5 AuthNetworkErrorRequestUpdate with the same reset of
                // the type and the guard.
                val errorMessage = "[selectLogin] UpdateUser network error : ${update.response.result}"
                logger.i(TAG, errorMessage)
                loginType = AuthDataInterface.LoginType.AUTO
                isLoginInProgress = false
                val result = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorRequestUpdate, errorMessage)
                onLoginFinish(result, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
            }
        }
    }

    @WorkerThread
    private fun sendAgreementLogWithVid(vid: String) {
        logger.i(TAG, "sendAgreementLogWithVid")
        if (agreementShowValue == 0 || Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) == null) {
            logger.i(TAG, "sendAgreementLogWithVid, not need to process")
            return
        }

        if (!isNeedToSendLogWithVid(vid)) {
            logger.i(TAG, "sendAgreementLogWithVid, not need to process with vid")
            return
        }

        // The vid is kept in the field for the callback, which adds it to the stored list on
        // success and then clears the field on either outcome.
        currentLoginVid = vid

        AuthNetwork.ActiveUser.agreement().request { it ->
            val result = if (it.response.isSuccess)
                "success"
            else
                "[Agreement] request failed : " + it.response.result
            if (result == "success")
                setAgreementVidInfo(currentLoginVid)
            else
                logger.w(TAG, result)

            currentLoginVid = ""
        }
    }

    @WorkerThread
    private fun setAgreementCountryAndVersionInfo(countryCode: String, agreementVersion: Int)  {
        logger.d(TAG, "setAgreementCountryAndVersionInfo")

        val versionWithVidStr = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        val countryStr = countryCode.uppercase(Locale.ROOT)

        // With no stored data, a new object with only this country is written.
        if (versionWithVidStr == null) {
            val result = createAgreementCountryVersionInfo(null, agreementVersion, countryStr)
            logger.d(TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (result) "success" else "failed"}")

            return
        } else {
            try {
                val jsonObject = JSONObject(versionWithVidStr)
                val countryJsonObject = jsonObject.optJSONObject(countryStr)
                if (countryJsonObject == null) {
                    val result = createAgreementCountryVersionInfo(jsonObject, agreementVersion, countryStr)
                    logger.d(TAG, "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (result) "success" else "failed"}")

                    return
                }

                // getInt throws when version is missing, and the catch below then leaves the
                // stored data unchanged.
                val savedVersion = countryJsonObject.getInt("version")

                // Example: stored version 2 and new version 3 stores 3 and empties the vid list,
                // so every vid logs again. New version 2 or 1 changes nothing.
                if (agreementVersion > savedVersion) {
                    countryJsonObject.remove("version")
                    countryJsonObject.put("version", agreementVersion)

                    if (countryJsonObject.has("vid"))
                        countryJsonObject.remove("vid")

                    countryJsonObject.put("vid", JSONArray())

                    Property.INSTANCE.setValue(
                        AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                        jsonObject.toString()
                    )
                    Property.INSTANCE.writeProperties()
                }
            } catch (e: Exception) {
                logger.w(TAG, "setAgreementCountryAndVersionInfo, exception : $e")
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds a vid to the current country's list after a successful agreement log. It does nothing
     * when the country or the stored data is missing or blank.
     */
    private fun setAgreementVidInfo(vid: String) {
        logger.i(TAG, "setAgreementVidInfo")
        val countryStr = ConfigurationImpl.hiveCountry?.uppercase(Locale.ROOT)
        val versionWithVidStr = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (countryStr == null || versionWithVidStr == null || versionWithVidStr.isBlank())
            return

        try {
            val jsonObject = JSONObject(versionWithVidStr)
            val vidJsonArray = jsonObject.getJSONObject(countryStr).getJSONArray("vid")

            // JSONArray is changed in place, so putting it back under vid only stores the same
            // array again. Duplicates are not checked here; isNeedToSendLogWithVid checks before
            // the request.
            vidJsonArray.put(vid)
            jsonObject.getJSONObject(countryStr).put("vid", vidJsonArray)

            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                jsonObject.toString()
            )
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            logger.w(TAG, "setAgreementVidInfo, exception : $e")
            e.printStackTrace()
        }
    }

    @AnyThread
    @JvmName("assignCurrentAccount")
    internal fun setCurrentAccount(value: AuthDataInterface.Account?) {
        currentAccount = value
        HiveLifecycle.setAccount(value ?: HiveLifecycle.HiveAccount())
    }

    @AnyThread
    private fun setInternalAfterAgreementListener(listener: AfterAgreementListener?) {
        internalAfterAgreementListener = listener
    }

    @AnyThread
    internal suspend fun showAgreement(isAgreementInfo: Triple<Int, GetAgreement.GetAgreementResponse, Boolean>, type: AuthInitHiveType) {
        logger.i(TAG, "showAgreement")
        setAfterShowAgreementListener(type)

        when (isAgreementInfo.first) {
            PROCESS_AGREEMENT_SHOW_AGREEMENT -> {
                logger.i(TAG, "showAgreement, PROCESS_AGREEMENT_SHOW_AGREEMENT")
                needAgreementShowing(isAgreementInfo.second)
            }
            PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT -> {
                logger.i(TAG, "showAgreement, PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT")
                ignoreAgreementShowing(isAgreementInfo.second, isAgreementInfo.third)
            }
            PROCESS_AGREEMENT_RESPONSE_ERROR -> {
                logger.i(TAG, "showAgreement, PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING")
                processGetAgreementResponseError()
            }
            else -> {}
        }
    }

    @UiThread
    private fun handleSignOutResponse(fApiName: String, listener: AuthDataInterface.AuthLogoutListener, signOut: SignOut) {
        if (signOut.response.result.isSuccess) {
            if (signOut.response.isSuccess) {
                var sessionKeyAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // This must be read before the account session key is cleared below, or every user
                // would count as a guest.
                val isGuest = sessionKeyAccount == null || sessionKeyAccount.isBlank()

                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                Property.INSTANCE.writeProperties()
                AuthAccount.removeToken()

                val checkCurrentAccount = currentAccount
                // The sign-out UI is used only for a non-guest with a uid. A guest, or a user
                // without a uid, gets an immediate success.
                if (checkCurrentAccount != null && !checkCurrentAccount.uid.isNullOrBlank() && !isGuest) {
                    HiveUiActivity.launch(HiveActivity.recentActivity, SignOutLifecycle(fApiName, listener))
                } else {
                    setCurrentAccount(null)
                    // After an immediate sign-out, a guest's next login type is GUEST and an
                    // account user's is ACCOUNT.
                    loginType = if (isGuest) AuthDataInterface.LoginType.GUEST else AuthDataInterface.LoginType.ACCOUNT
                    onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[signOut] success"), fApiName, listener)
                }
            } else {
                // A server-side refusal gives -8 with the errno and error in the message, and
                // local data is kept.
                val errorMessage = "(errno: ${signOut.response.errno}, error: ${signOut.response.error})"
                val result = ResultAPI(-8, ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut, errorMessage)
                onLogoutFinish(result, fApiName, listener)
            }
        } else {
            // A transport failure gives -5 and leaves all local data untouched.
            val errorMessage = "(errno: ${null}, error: Network error)"
            val result = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut, errorMessage)
            onLogoutFinish(result, fApiName, listener)
        }
    }

    /**
     * Logs in with a vid chosen from the selection page. Checks run in order: listener,
     * initialized, no login running, select URL present, vid not blank. Only then does
     * requestUpdate run, which also requires loginType SELECT.
     */
    fun bindLogin(selectedVid: String, listener: AuthDataInterface.AuthLoginListener?) {
        // The name of the calling method, found two frames up, is used in log tags and in callback
        // logs.
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            logger.e(TAG, "[$fApiName] AuthLoginListener is null")
        } else {
            if (!isInitialize) {
                val errorMessage = "[$fApiName] need initialize first"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage),
                    AuthDataInterface.LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else if (isLoginInProgress) {
                //Example: Login is already in progress
                val errorMessage = "[$fApiName] login is already in progress"
                logger.w(TAG, errorMessage)
                val result = ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMessage)
                onLoginFinish(
                    result,
                    AuthDataInterface.LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                val selectWebUrl = recentSelectAccountUrl
                if (selectWebUrl == null || selectWebUrl.isBlank()) {
                    //Example: You have not checked the event from the select WebView
                    val errorMessage =
                        "[$fApiName] select web url is empty. Please try login first"
                    logger.w(TAG, errorMessage)
                    val result =
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, errorMessage)
                    onLoginFinish(
                        result,
                        AuthDataInterface.LoginType.ACCOUNT,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                } else {
                    if (selectedVid.isBlank()) {
                        val errorMessage = "[$fApiName] selected vid is empty or null."
                        logger.w(TAG, errorMessage)
                        val result = ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, errorMessage)
                        onLoginFinish(
                            result,
                            AuthDataInterface.LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else {
                        //Request select account information
                        requestUpdate(selectedVid, listener, fApiName)
                    }
                }
            }
        }
    }

    /**
     * Fetches the notice and passes it, together with its info, to the private checkMaintenance.
     * isShow becomes forceClose there.
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: AuthDataInterface.AuthMaintenanceListener) {
        logger.i(TAG, "checkMaintenance")
        val fApiName = logger.getCallMethodName(2)

        AuthNetwork.ActiveUser.getNotice { notice, info ->
            checkMaintenance(isShow, fApiName, authMaintenanceListener, notice, info)
        }
    }

    /**
     * Copies only the top-level keys in the order JSONObject.keys returns them. Nested objects and
     * arrays stay org.json values, and JSONObject.NULL entries are kept as values.
     */
    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        val resultMap = LinkedHashMap<String, Any>()

        val keys = jsonData.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value: Any = jsonData.opt(key)
            resultMap[key] = value
        }

        return resultMap.toMap()
    }

    /**
     * The provider logout is posted to the main looper, so onComplete never runs inside this call.
     */
    fun disconnectGoogleProviderAfterLogout(onComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            disconnectGoogleProvider(onComplete)
        }
    }

    /**
     * Never returns null. When getAccountV1 refuses, the caller gets a new empty Account.
     */
    fun getAccount(): AuthDataInterface.Account {
        return getAccountV1() ?: AuthDataInterface.Account()
    }

    /**
     * Returns null while not initialized or while a login runs, even if currentAccount is set.
     * Otherwise it returns the current account, which can still be null.
     */
    fun getAccountV1(): AuthDataInterface.Account? {
        if (!isInitialize) {
            val funcName = "getAccount"
            logger.w(TAG, "[$funcName] need initialize first")
            return null
        } else if (isLoginInProgress) {
            val funcName = "getAccount"
            logger.w(TAG, "[$funcName] login is already in progress")
            return null
        }
        logger.iL(TAG, "[getAccount] : $currentAccount")
        return currentAccount
    }

    internal fun getCurrentLoginVid(): String {
        return currentLoginVid
    }

    /**
     * Reads the DID from HiveLifecycle each time, with no caching here.
     */
    fun getDID() = HiveLifecycle.getDid()

    internal fun getInternalAfterAgreementListener(): AfterAgreementListener? {
        return internalAfterAgreementListener
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }

    /**
     * Starts the SDKV4 initialize on initializeScope and returns at once. The result reaches
     * initializeListener later, through onInitializeSuccess or onInitializeFail, or as
     * ExistSameAction if a flow is already running.
     */
    fun initialize(initializeListener: AuthDataInterface.AuthInitializeListener?, engagementListener: HiveUserEngagement.UserEngagementListener?) {
        logger.i(TAG, "initialize")
        // Marks the caller as not stand-alone, which makes onC2SModuleLogin return false from now
        // on.
        HiveLifecycle.isStandAlone = false
        initializeScope.launch {
            when {
                // The flag is read inside the coroutine. A call during a running flow is refused,
                // while a call after it finishes starts a new flow.
                isInProgressInitialize -> {
                    logger.w(TAG, "core : initializing is in progress.")
                    withContext(Dispatchers.Main) {
                        initializeListener?.onAuthInitialize(
                            ResultAPI(
                                ResultAPI.Code.ExistSameAction,
                                "initializing is in progress."
                            ), null
                        )
                    }
                }

                else -> {

                    // The steps suspend one after another: settings, domain list, agreement
                    // request, decision, display. They are skipped entirely when settings returns
                    // anything other than 0.
                    initializeSettings(initializeListener, engagementListener).takeIf {
                        it == INITIALIZE_FLOW_PROCESS_SUCCESS
                    }?.let {
                        requestWhiteListDomain()
                        showAgreement(determineAgreementShowing(requestGetAgreement()), AuthInitHiveType.SDKV4)
                    }
                    // Cleared after showAgreement returns, which can be before the agreement UI or
                    // the login-type request has finished.
                    isInProgressInitialize = false
                }
            }

        }
    }

    /**
     * Same flow as initialize but tagged SDKV1, which selects the other after-agreement listener.
     * It does not change isStandAlone.
     */
    fun initializeSDKV1(zone: HiveZoneType, initializeListener: AuthDataInterface.AuthInitializeListener?, engagementListener: HiveUserEngagement.UserEngagementListener?) {
        initializeScope.launch {
            when {
                isInProgressInitialize -> {
                    logger.w(TAG, "core : initializing is in progress.")
                    withContext(Dispatchers.Main) {
                        initializeListener?.onAuthInitialize(
                            ResultAPI(
                                ResultAPI.Code.ExistSameAction,
                                "initializing is in progress."
                            ), null
                        )
                    }
                }

                else -> {

                    initializeSettings(initializeListener, engagementListener).takeIf {
                        it == INITIALIZE_FLOW_PROCESS_SUCCESS
                    }?.let {
                        requestWhiteListDomain()
                        showAgreement(determineAgreementShowing(requestGetAgreement()), AuthInitHiveType.SDKV1)
                    }
                    isInProgressInitialize = false
                }
            }
        }
    }

    /**
     * Starts a login of the requested type after the shared checks. It sets isLoginInProgress
     * before branching and clears it in every branch that refuses the request.
     */
    override fun login(loginType: AuthDataInterface.LoginType?, listener: AuthDataInterface.AuthLoginListener?) {
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            logger.e(TAG, "[Login] AuthLoginListener is null")
        } else {
            if (!isInitialize) {
                val errorMessage = "[Login] need initialize first"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage),
                    loginType,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else if (isLoginInProgress) {
                //Example: Login is already in progress
                val errorMessage = "[Login] login is already in progress"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMessage),
                    loginType,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else if (loginType == null) {
                val errorMessage = "[Login] invalid loginType param (null)"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMessage),
                    loginType,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                // Set before reading the stored keys, so a second login arriving during the
                // request is refused with -3.
                isLoginInProgress = true
                var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
                var sessionKeyAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // GUEST is allowed only while no guest vid is stored. Otherwise the caller must
                // use AUTO or ACCOUNT.
                if (loginType == AuthDataInterface.LoginType.GUEST) {
                    if (guestVid != null && !guestVid.isBlank()) {
                        //Guest login requested while a guest vid already exists
                        val errorMessage = "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                        logger.w(TAG, errorMessage)
                        isLoginInProgress = false
                        onLoginFinish(
                            ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, errorMessage),
                            loginType,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else {
                        //Existing guest information does not exist
                        internalGuestLogin(fApiName, listener)
                    }
                } else if (loginType == AuthDataInterface.LoginType.AUTO) {
                    // AUTO needs at least one session key. With one, a stored guest vid resumes
                    // the guest login, and its absence goes to the account login.
                    if ((sessionKey == null || sessionKey.isBlank()) && (sessionKeyAccount == null || sessionKeyAccount.isBlank())) {
                        val errorMessage = "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                        logger.w(TAG, errorMessage)
                        isLoginInProgress = false
                        onLoginFinish(
                            ResultAPI(-1, ResultAPI.Code.AuthInvalidParamSessionKey, errorMessage),
                            loginType,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else {
                        //Session key exists
                        if (guestVid == null || guestVid.isBlank()) {
                            internalAccountLogin(fApiName, listener)
                        } else {
                            internalGuestLogin(fApiName, listener)
                        }
                    }
                } else if (loginType == AuthDataInterface.LoginType.ACCOUNT) {
                    // ACCOUNT always opens the account login UI, whatever keys are stored.
                    internalAccountLogin(fApiName, listener)
                } else if (loginType == AuthDataInterface.LoginType.SELECT) {
                    // SELECT is not accepted here and must go through showLoginSelection or
                    // bindLogin.
                    val errorMessage = "[Login] invalid loginType param $loginType"
                    logger.w(TAG, errorMessage)
                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMessage),
                        loginType,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                } else {
                    //Invalid value not listed above
                    val errorMessage = "[Login] invalid loginType param $loginType"
                    logger.w(TAG, errorMessage)
                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMessage),
                        loginType,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Logs out on the server after the same listener, initialized and in-progress checks. The
     * response is handled by handleLogoutResponse on the main thread.
     */
    fun logout(listener: AuthDataInterface.AuthLogoutListener?) {
        logger.i(TAG, "[logout]")
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            logger.e(TAG, "[logout] AuthLogoutListener is null")
        } else if (!isInitialize) {
            val errorMessage = "[logout] need initialize first"
            logger.w(TAG, errorMessage)
            onLogoutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage),
                fApiName,
                listener
            )
        } else if (isLoginInProgress) {
            //Example: Login is already in progress
            val errorMessage = "[logout] login is already in progress"
            logger.w(TAG, errorMessage)
            onLogoutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMessage),
                fApiName,
                listener
            )
        } else {
            AuthNetwork.LoginCenter.logout().request { logout ->
                handleLogoutResponse(fApiName, listener, logout)
            }
        }
    }

    /**
     * Clears every stored auth and social key, the authorization flag and both tokens, with no
     * server call, and always reports success.
     */
    fun logoutForHiveUserExit(listener: AuthDataInterface.AuthLogoutListener) {
        logger.i(TAG, "[logoutForHiveUserExit]")
        val fApiName = logger.getCallMethodName(2)

        loginType = null
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        // Removing IS_AUTHORIZED makes processLoginType treat the device as never authorized on
        // the next initialize.
        Property.INSTANCE.removeValue(AuthKeys.IS_AUTHORIZED)
        Property.INSTANCE.writeProperties()
        AuthAccount.removeToken()
        SocialAccount.removeToken()

        onLogoutFinish(
            ResultAPI(0, ResultAPI.Code.Success, "[logoutForHiveUserExit] success"),
            fApiName,
            listener
        )
    }

    /**
     * Resets only in-memory login state. Stored keys and isInitialize are left unchanged.
     */
    internal fun memoryReset() {
        loginType = null
        setCurrentAccount(null)
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    /**
     * These activity hooks are empty here and exist only so callers can forward results.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    /**
     * onStart and onStop only tell AuthVerifier about activity visibility.
     */
    fun onStart(activity: Activity) {
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    /**
     * Makes the same AUTO, ACCOUNT or GUEST decision as processLoginType, but reports it as JSON
     * to the PreLoginListener instead of finishing initialization. Only GUEST triggers a preLogin
     * request.
     */
    fun processLoginTypeSDKV1(
        isPGSLogin: Boolean,
        playerId: String?,
        playerName: String?,
        listener: PreLoginListener
    ) {
        logger.i(TAG, "processLoginTypeSDKV1")
        val value = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false")
        val isAuthorized = java.lang.Boolean.parseBoolean(value)

        val did = HiveLifecycle.getDid()
        var loginType = AuthDataInterface.LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)

        var vid: String? = null
        if (accountVid != null && !accountVid.isBlank()) vid = accountVid else if (guestVid != null && !guestVid.isBlank()) vid = guestVid

        var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        var sessionKeyAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        var targetSessionKey: String? = null
        if (sessionKeyAccount != null && !sessionKeyAccount.isBlank()) {
            targetSessionKey = sessionKeyAccount
        } else if (sessionKey != null && !sessionKey.isBlank()) {
            targetSessionKey = sessionKey
        }

        loginType = when {
            targetSessionKey != null && !targetSessionKey.isBlank() -> AuthDataInterface.LoginType.AUTO
            isPGSLogin -> AuthDataInterface.LoginType.AUTO
            isAuthorized -> AuthDataInterface.LoginType.ACCOUNT
            else -> loginType
        }
        if (loginType == AuthDataInterface.LoginType.GUEST) {
            logger.i(TAG, "[processLoginType] request LoginCenter - preLogin")
            AuthNetwork.LoginCenter.preLogin().request { preLogin ->
                processLoginTypeSDKV1Callback(
                    listener = listener,
                    isAuthorized = isAuthorized,
                    guestSession = sessionKey,
                    authSession = sessionKeyAccount,
                    preLogin = preLogin
                )
            }
        } else {
            // Without a server call, uid and platform are empty strings and vid is the stored
            // account vid or else the guest vid. The vid key is left out when both are blank.
            val jsonData = JSONObject()
            try {
                jsonData.put("vid", vid)
                jsonData.put("uid", "")
                jsonData.put("platform", "")
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", sessionKey)
                jsonData.put("authSession", sessionKeyAccount)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            listener.onPreLoginFinish(
                ResultAPI(
                    0,
                    ResultAPI.Code.Success,
                    ""
                ), jsonData
            )
        }
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val fApiName = logger.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(PermissionViewDataForwarder(fApiName, listener))
    }

    /**
     * Sends the selected vid with a fresh PKCE challenge. It is refused with -9 unless the current
     * login type is SELECT.
     */
    fun requestUpdate(select: String, listener: AuthDataInterface.AuthLoginListener?, fApiName: String) {
        if (listener == null) {
            logger.e(TAG, "[$fApiName] AuthLoginListener is null")
        } else {
            if (loginType != AuthDataInterface.LoginType.SELECT) {
                val errorMessage = "[$fApiName] LoginType is not SELECT. current is $loginType"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-9, ResultAPI.Code.AuthInvalidParamLoginType, errorMessage),
                    AuthDataInterface.LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                // Only the challenge is sent. The verifier is carried to handleUpdateResponse for the
                // session step.
                val codeVerifier = Crypto.generateCodeVerifier()
                val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
                // The verifier stays in this closure and goes to handleUpdateResponse, which uses
                // it in requestUpdateLogin.
                AuthNetwork.LoginCenter.update(select, codeChallenge).request { update ->
                    handleUpdateResponse(
                        fApiName = fApiName,
                        listener = listener,
                        codeVerifier = codeVerifier,
                        update = update
                    )
                }
            }
        }
    }

    /**
     * Forwards the request unchanged to PlatformHelperImpl.
     */
    fun requestUserPermissions(
        request: List<String>,
        listener: PlatformHelper.RequestUserPermissionsListener
    ) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    /**
     * Runs a normal logout with a listener that ignores the result, so it is subject to the same
     * initialized and in-progress refusals.
     */
    fun reset() {
        logger.e(TAG, "reset")
        logout(object : AuthDataInterface.AuthLogoutListener {
            override fun onAuthLogout(resultAPI: ResultAPI) {
            }
        })
    }

    /**
     * True only when guest vid, guest session key, uid and uid session are all stored and not
     * blank. These are the same four values showLoginSelection requires.
     */
    fun selectionSessionCheck(): Boolean {
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        return guestVid != null && !guestVid.isBlank() &&
                guestSessionKey != null && !guestSessionKey.isBlank() &&
                uid != null && !uid.isBlank() &&
                uidSession != null && !uidSession.isBlank()
    }

    /**
     * Forwards the funnel log to analytics unchanged.
     */
    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    /**
     * Lets other code set the vid that sendAgreementLogWithVid's callback will store.
     */
    internal fun setCurrentLoginVid(vid: String) {
        currentLoginVid = vid
    }

    /**
     * Builds a v1 account from stored data, preferring account values to guest values. Example:
     * account vid "a", no account key and guest key "k" gives vid "a" with session "k". It returns
     * false if either is missing.
     */
    fun setEmergencyMode(): Boolean {
        val did = HiveLifecycle.getDid()
        var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        var accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        var accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        var vid: String? = null
        if (accountVid != null && !accountVid.isBlank()) vid = accountVid else if (guestVid != null && !guestVid.isBlank()) vid = guestVid
        var sessionKey: String? = null
        if (accountSessionKey != null && !accountSessionKey.isBlank()) sessionKey = accountSessionKey else if (guestSessionKey != null && !guestSessionKey.isBlank()) sessionKey = guestSessionKey
        if (vid == null || vid.isBlank() || sessionKey == null || sessionKey.isBlank()) return false
        else {
            //emergency mode is enable
            val account = AuthDataInterface.Account(vid, null, did, sessionKey)
            account.vidType = "v1"
            setCurrentAccount(account)
            onEmergencyMode()
            return true
        }
    }

    /**
     * Builds a v0 account from a uid alone. It fails only when the uid or DID is null or empty,
     * and the saved uid session may still be null.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        val did = HiveLifecycle.getDid()
        if (uid == null || uid.isEmpty() || did.isNullOrEmpty()) {
            logger.i(TAG, "uid or did is null or empty")
            return false
        } else {
            //User ID emergency mode is enable
            val sessionKey = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
            val account = AuthDataInterface.Account(null, uid, did, null, sessionKey)
            account.vidType = "v0"
            setCurrentAccount(account)
            onEmergencyMode(true)
            return true
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setEnableRequestStoragePermission() {
        logger.i(TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /**
     * A null list leaves the stored list unchanged.
     */
    fun setFacebookPermission(permission: List<String>?) {
        permission?.let {
            com.galvivo.core.Configuration.facebookPermissionList = it
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    /**
     * Read by checkMaintenancePopupAndFinishInitialize, so it must be set before initialization
     * finishes to take effect.
     */
    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup

    }

    /**
     * Replaces any earlier listener.
     */
    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    /**
     * Shows the adult confirmation view after the listener and initialized checks. The refusal is
     * delivered directly, not posted.
     */
    fun showAdultConfirm(listener: AuthDataInterface.AuthAdultConfirmListener?) {
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            // AuthAdultConfirmListener is null
            // do not proceed
            logger.e(TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
        } else if (!isInitialize) {
            val errorMessage = "[showAdultConfirm] need initialize first"
            logger.w(TAG, errorMessage)
            val resultApi = ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage)
            logger.apiCallbackLog(TAG, fApiName, resultApi.toString())
            listener.onAuthAdultConfirm(resultApi)
        } else {
            AdultConfirmView(HiveActivity.recentActivity, AdultConfirmListener(fApiName, listener)).show()
        }
    }

    /**
     * Second step of a select login. It needs a select URL from an earlier login, both vid maps,
     * and the four stored guest and social values, and then fetches the profile to continue.
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any>?,
        usedVidData: Map<String, Any>?,
        listener: AuthDataInterface.AuthLoginListener?
    ) {
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            logger.e(TAG, "[selectLogin] AuthLoginListener is null")
        } else if (!isInitialize) {
            val errorMessage = "[selectLogin] need initialize first"
            logger.w(TAG, errorMessage)
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage),
                AuthDataInterface.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else if (isLoginInProgress) {
            //Example: Login is already in progress
            val errorMessage = "[selectLogin] login is already in progress"
            logger.w(TAG, errorMessage)
            onLoginFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMessage),
                AuthDataInterface.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
        } else {
            val selectWebUrl = recentSelectAccountUrl
            if (selectWebUrl == null || selectWebUrl.isBlank()) {
                //Example: You have not checked the event from the select WebView
                val errorMessage = "[selectLogin] select web url is empty. Please try login first"
                logger.w(TAG, errorMessage)
                onLoginFinish(
                    ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, errorMessage),
                    AuthDataInterface.LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                if (currentVidData == null || usedVidData == null) {
                    //All invalid values return
                    val errorMessage = "[selectLogin] invalid vid data (null)"
                    logger.w(TAG, errorMessage)
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, errorMessage),
                        AuthDataInterface.LoginType.ACCOUNT,
                        null,
                        null,
                        fApiName,
                        listener
                    )
                } else {
                    var guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                    var guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                    var guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
                    var uid = Property.INSTANCE.getValue(SocialKeys.UID)
                    var uidSessionKey = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

                    // The same four values as selectionSessionCheck. If any is missing, the result
                    // is -9 AuthInvalidAccountSession.
                    if (guestVid == null || guestVid.isBlank() || guestSessionKey == null || guestSessionKey.isBlank() || uid == null || uid.isBlank() || uidSessionKey == null || uidSessionKey.isBlank()) {
                        val errorMessage = "[selectLogin] invalid account session"
                        logger.w(TAG, errorMessage)
                        onLoginFinish(
                            ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, errorMessage),
                            AuthDataInterface.LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    } else {
                        //Start getMyProfileFlow
                        isLoginInProgress = true
                        // The guard is set before the profile request, so the profile listener
                        // must clear it when it reports.
                        SocialHiveImpl.getMyProfile(LoginSelectProfileListener(currentVidData, usedVidData, fApiName, listener))
                    }
                }
            }
        }
    }

    /**
     * Uses the stored review URL, which can be null.
     */
    fun showTerms(listener: AuthDataInterface.AuthShowTermsListener?) {
        showTerms(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), listener)
    }

    /**
     * Opens the terms UI once at a time. A null URL is passed as "", and the wrapper logs the
     * result under the caller's name before forwarding it.
     */
    fun showTerms(url: String?, listener: AuthDataInterface.AuthShowTermsListener?) {
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            // AuthShowTermsListener is null
            // do not proceed
            logger.e(TAG, "[showTerms] AuthShowTermsListener is null")
        } else if (!isInitialize) {
            val errorMessage = "[showTerms] need initialize first"
            logger.w(TAG, errorMessage)
            val resultApi = ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage)
            logger.apiCallbackLog(TAG, fApiName, resultApi.toString())
            listener.onAuthShowTerms(resultApi)
        } else {
            if (isInProgressTerms) {
                //Example: Show terms is already in progress
                val errorMessage = "[showTerms] is in progress."
                logger.w(TAG, errorMessage)
                val resultAPI = ResultAPI(-3, ResultAPI.Code.AuthCanceled, errorMessage)
                listener.onAuthShowTerms(resultAPI)
            } else {
                // Set before launching. It is not cleared anywhere in this object, so the terms
                // flow has to clear it for a later showTerms to work.
                isInProgressTerms = true
                var validReviewUrl: String = url ?: ""
                logger.d(TAG, "[showTerms] reviewUrl: $validReviewUrl")
                HiveUiActivity.launch(HiveActivity.recentActivity,
                    TermsLifecycle(validReviewUrl, object : AuthDataInterface.AuthShowTermsListener {
                        override fun onAuthShowTerms(result: ResultAPI) {
                        logger.apiCallbackLog(
                            TAG, fApiName,
                            "result : ${result.code}"
                        )
                        listener.onAuthShowTerms(result)
                    } }, fApiName))
            }
        }
    }

    /**
     * Signs out after the listener, initialized, in-progress and emergency-mode checks. The
     * response is handled by handleSignOutResponse.
     */
    fun signOut(listener: AuthDataInterface.AuthLogoutListener?) {
        logger.i(TAG, "[signOut]")
        val fApiName = logger.getCallMethodName(2)
        if (listener == null) {
            logger.e(TAG, "[signOut] AuthLogoutListener is null")
        } else if (!isInitialize) {
            val errorMessage = "[signOut] need initialize first"
            logger.w(TAG, errorMessage)
            onLogoutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMessage),
                fApiName,
                listener
            )
        } else if (isLoginInProgress) {
            //Example: Login is already in progress
            val errorMessage = "[signOut] login is already in progress"
            logger.w(TAG, errorMessage)
            onLogoutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMessage),
                fApiName,
                listener
            )
        } else if (isEmergencyMode) {
            // Emergency mode has no server session to end, so sign-out is refused.
            val errorMessage = "[signOut] Not supported in emergencyMode"
            logger.w(TAG, errorMessage)
            onLogoutFinish(
                ResultAPI(-2, ResultAPI.Code.AuthInvalidUser, errorMessage),
                fApiName,
                listener
            )
        } else {
            AuthNetwork.LoginCenter.signOut().request { signOut ->
                handleSignOutResponse(fApiName, listener, signOut)
            }
        }
    }

    /**
     * Receives the end of the agreement step. The listener installed by showAgreement decides what
     * initialization does next.
     */
    interface AfterAgreementListener {
        fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    /**
     * Chooses which after-agreement listener showAgreement installs.
     */
    enum class AuthInitHiveType {
        SDKV4,
        SDKV1
    }

    /**
     * jsonData is null only after a network failure. Otherwise it holds vid, uid, platform,
     * loginType and any session keys.
     */
    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject?)
    }
}
