package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the AuthV4Impl class: the show-screen functions and the
// sign-in entry points. The members below belong to other parts and are only used here:
//   private fun internalShowInquiry(fApiName: String, listener: AuthV4.AuthV4ShowInquiryListener)
//   private fun internalShowMyInquiry(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener)
//   private fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: AuthV4.PlayerInfo, targetPlayerId: Long, listener: AuthV4.AuthV4ShowProfileListener)
//   fun internalSignInPlayer(playerInfo: AuthV4.PlayerInfo, fApiName: String, reSignIn: Boolean, listener: AuthV4.AuthV4SignInListener)
//   fun onSignInFinish(signInResult: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener)
//   private fun showDeviceManagementLambda115(listener: AuthV4.AuthV4ShowDeviceManagementListener, it: ResultAPI)
//   private fun showIdentityVerificationLambda93(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowIdentityVerificationListener)
//   private fun showIdentityVerificationLambda96(s: String, listener: AuthV4.AuthV4ShowIdentityVerificationListener, resultApi: ResultAPI, recentIdentity: IdentityVerification.Identity)
//   private fun showInquiryLambda73(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener)
//   private fun showInquiryLambda75(s: String, listener: AuthV4.AuthV4ShowInquiryListener, resultApi: ResultAPI)
//   private fun showMyInquiryLambda78(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener)
//   private fun showMyInquiryLambda80(s: String, listener: AuthV4.AuthV4ShowMyInquiryListener, resultApi: ResultAPI)
//   private fun showProfileLambda67(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener)
//   private fun showProfileLambda68(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener)
//   private fun showProfileLambda69(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener)
//   private fun showProfileLambda71(s: String, info: AuthV4.PlayerInfo, l: Long, listener: AuthV4.AuthV4ShowProfileListener, resultApi: ResultAPI)
//   private fun showTermsLambda88(s: String, api: ResultAPI, listener: AuthV4.AuthV4ShowTermsListener)
//   fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?, reSignIn: Boolean, listener: AuthV4.AuthV4SignInListener)
class AuthV4Impl : HiveAuthV4 {

    /**
     * These flags live on the companion, so every AuthV4Impl instance shares them. Only the terms
     * flag is atomic.
     */
    companion object {
        internal var isInProgressSign: Boolean = false
        internal var isSetup: Boolean = false
        internal val isInProgressTerms: AtomicBoolean = AtomicBoolean(false)

        /**
         * Posting through this handler delivers callbacks on the main thread, after the current
         * call has returned.
         */
        internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())
    }

    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // Login is still required when the under-13 age gate is on, when no player is signed in,
        // or when the player is a guest.
        var needLogin = true
        if (!Configuration.ageGateU13) {
            val playerInfo = AuthV4Account.getPlayerInfo()
            if (playerInfo != null && !playerInfo.isGuest) {
                needLogin = false
            }
        }

        val module = HiveModuleManager.getHiveModule(DeviceManagement::class.java.name)
        val deviceManagement = module as? DeviceManagement
        if (deviceManagement != null) {
            deviceManagement.show(HiveActivity.recentActivity, HiveLifecycle.account, needLogin) {
                showDeviceManagementLambda115(listener, it)
            }
        } else {
            // A missing module is reported synchronously with code -13, and the module name is the
            // message.
            listener.onAuthV4ShowDeviceManagement(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveDeviceManagement"
                )
            )
        }
    }

    fun showIdentityVerification(listener: AuthV4.AuthV4ShowIdentityVerificationListener?) {
        // fApiName is carried into every callback path so the callback log names the public API
        // that was called.
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.getTAG().let {
                LoggerImpl.e(it, "[showIdentityVerification] AuthV4ShowIdentityVerificationListener is null.")
            }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showIdentityVerification] need setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showIdentityVerification] need setup first."
            )
            // The not-initialized result is posted rather than delivered inline, so the listener
            // never runs inside this call.
            mainLooperHandler.post { showIdentityVerificationLambda93(fApiName, resultApi, listener) }
            return
        }

        val module = HiveModuleManager.getHiveModule(IdentityVerification::class.java.name)
        val identityVerification = module as? IdentityVerification
        if (identityVerification != null) {
            identityVerification.show(
                HiveActivity.recentActivity,
                null
            ) { resultApi: ResultAPI, recentIdentity: IdentityVerification.Identity? ->
                showIdentityVerificationLambda96(fApiName, listener, resultApi, recentIdentity)
            }
        } else {
            // Here the callback is logged and invoked synchronously with a null identity.
            ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "HiveIdentityVerification"
            ).also {
                LoggerImpl.apiCallbackLog(AuthV4.getTAG(), fApiName, it.toString())
                listener.onAuthV4ShowIdentityVerification(it, null)
            }
        }
    }

    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[showInquiry] AuthV4ShowInquiryListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showInquiry] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showInquiry] Need AuthV4 setup first."
            )
            mainLooperHandler.post { showInquiryLambda73(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        // The session is fetched first only when the player has a HIVE provider entry and
        // membershipSession is null or blank. With no HIVE entry, or with a session already held,
        // the inquiry opens directly. On the fetch path, showInquiryLambda75 continues with the
        // fetch result.
        if (!(providerInfo == null || AuthV4ProviderHive.membershipSession.isNullOrBlank().not())) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                showInquiryLambda75(fApiName, listener, it)
            }
            return
        }

        internalShowInquiry(fApiName, listener)
    }

    override fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[showMyInquiry] AuthV4ShowMyInquiryListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showMyInquiry] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showMyInquiry] Need AuthV4 setup first."
            )
            mainLooperHandler.post { showMyInquiryLambda78(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        if (!(providerInfo == null || AuthV4ProviderHive.membershipSession.isNullOrBlank().not())) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                showMyInquiryLambda80(fApiName, listener, it)
            }
            return
        }

        internalShowMyInquiry(fApiName, listener)
    }

    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[showProfile] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showProfile] Need AuthV4 setup first") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post { showProfileLambda67(fApiName, resultApi, listener) }
            return
        }

        // A signed-in player is required before the player id is even checked.
        if (null == playerInfo) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[connect] Need sign in first.") }
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post { showProfileLambda68(fApiName, resultApi, listener) }
            return
        }

        // Zero is rejected as well as negative ids.
        if (playerId <= 0L) {
            val message = "[showProfile] invalid player id - ${playerId}"
            AuthV4.getTAG().let { LoggerImpl.w(it, message) }
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                message
            )
            mainLooperHandler.post { showProfileLambda69(fApiName, resultApi, listener) }
            return
        }

        val providerInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        // This check reads userToken, not membershipSession. When a HIVE provider entry exists and
        // userToken is null or blank, the session is fetched from playerInfo first and
        // showProfileLambda71 continues. Otherwise the profile opens directly on the most recent
        // activity.
        if (!(providerInfo == null || AuthV4ProviderHive.userToken.isNullOrBlank().not()))
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) {
                showProfileLambda71(fApiName, playerInfo, playerId, listener, it)
            } else {
            internalShowProfile(fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener)
        }
    }

    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val tag = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[showSignIn] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showSignIn] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showSignIn] Need AuthV4 setup first")
            // Sign-in entry points report every failure through onSignInFinish rather than calling
            // the listener directly.
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showSignIn] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showSignIn] Sign is already in progress")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        // A sign-in screen is offered only when there is neither read player info nor current
        // player info. Either one leads to AuthV4SessionExist with code -8.
        if (null == AuthV4Account.readPlayerInfo() && null == AuthV4Account.getPlayerInfo()) {
            // The flag is raised before the request is built. A second sign-in call arriving
            // meanwhile therefore gets AuthV4InProgress.
            isInProgressSign = true

            val did = HiveLifecycle.getDid()
            val jsonObj = JSONObject().putCI()

            // property에 동의한 약관에 대한 정보가 있으면 씁니다.
            val agreementData: String? = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
            val agreedDataJson = if (!agreementData.isNullOrBlank()) {
                try {
                    // Malformed agreement data is logged and treated as absent, so the agreement
                    // key is then sent as JSON null.
                    JSONArray(agreementData)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.getTAG(), "agreed data parse exception: $e")
                    null
                }
            } else null

            try {
                jsonObj.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                jsonObj.put(HiveKeys.KEY_did, did)
                jsonObj.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
                jsonObj.put(HiveKeys.KEY_os_version, Android.getOSVersion())
                // The API level is sent as a string, not as a number.
                jsonObj.put(HiveKeys.KEY_os_api_level, "${Android.getOSVersionCode()}")
                jsonObj.put(HiveKeys.KEY_os, Platform.getPlatform())
                jsonObj.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonObj.put(HiveKeys.KEY_country, Android.getCountry())
                jsonObj.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                // 동의한 약관이 없을 때는 null을 요청합니다.
                jsonObj.put(HiveKeys.KEY_agreement, agreedDataJson ?: JSONObject.NULL)
            } catch (e: Exception) {
                val errMessage = "[showSignIn] invalid post data. $e"
                AuthV4.getTAG().let { LoggerImpl.w(it, errMessage) }
                val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, errMessage)
                onSignInFinish(resultApi, null, tag, listener)
                return
            }

            // The serialized JSON is what showSignInBlock receives as its url argument.
            val url = jsonObj.toString()
            HiveUiActivity.launch(HiveActivity.recentActivity, showSignInBlock(url, tag, listener))
        } else {
            AuthV4.getTAG().let {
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

    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[showTerms] AuthV4ShowTermsListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showTerms] Need AuthV4 setup first.") }
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showTerms] Need AuthV4 setup first."
            )
            mainLooperHandler.post { showTermsLambda88(fApiName, resultApi, listener) }
            return
        }

        // compareAndSet both tests and claims the terms flag in one atomic step, so only one of
        // two racing calls gets past it. The loser's callback runs synchronously on the calling
        // thread, unlike the setup failure above, which is posted.
        if (!isInProgressTerms.compareAndSet(false, true)) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[showTerms] is in progress.") }
            val resultApi = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "[showTerms] is in progress."
            )
            listener.onAuthV4ShowTerms(resultApi)
            return
        }

        // A missing review URL property is passed on as an empty string rather than null.
        val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url").orEmpty()
        AuthV4.getTAG().let { LoggerImpl.d(it, "[showTerms] reviewUrl: $reviewUrl") }

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            showTermsBlock(reviewUrl, listener, fApiName)
        )
    }

    /**
     * Equivalent to the full overload with no web token and reSignIn false.
     */
    @Synchronized fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        signIn(providerType, null, false, listener)
    }

    @Synchronized fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val tag = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[signInWithAuthKey] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[signInWithAuthKey] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[signInWithAuthKey] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress")
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        // A null, empty or whitespace-only key is rejected before any session check.
        if (authKey.isNullOrBlank()) {
            val errMessage = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            // Only wL receives the key value itself; wR gets the message without it.
            LoggerImpl.wL(AuthV4.getTAG(), errMessage)
            LoggerImpl.wR(AuthV4.getTAG(), "[signInWithAuthKey] this AUTH KEY is invalid.")
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, errMessage)
            onSignInFinish(resultApi, null, tag, listener)
            return
        }

        // Only readPlayerInfo is consulted here; getPlayerInfo is not checked as it is in
        // showSignIn. A session found here is reported with code -1, not -8.
        val saved = AuthV4Account.readPlayerInfo()
        if (null != saved) {
            AuthV4.getTAG().let {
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

        // Returns at once, and signInWithAuthKeyTask then runs on the main dispatcher. The scope
        // is created per call and not kept.
        CoroutineScope(Dispatchers.Main).launch {
            signInWithAuthKeyTask(authKey, tag, listener)
        }
    }

    @Synchronized fun signInWithStoredPlayerId(playerId: Long, useAutoSignIn: Boolean, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (null == listener) {
            AuthV4.getTAG().let { LoggerImpl.e(it, "[signInWithStoredPlayerId] AuthV4SignInListener is null") }
            return
        }

        if (!isSetup) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Need AuthV4 setup first") }
            val resultApi =
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithStoredPlayerId] Need AuthV4 setup first")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        if (isInProgressSign) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Sign is already in progress") }
            val resultApi =
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithStoredPlayerId] Sign is already in progress")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        if (null != AuthV4Account.readPlayerInfo()) {
            AuthV4.getTAG().let {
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

        // This looks up saved info for the given playerId. A null result means no session was
        // saved for that id.
        val saved = AuthV4Account.readPlayerInfoList(playerId)
        if (null == saved) {
            AuthV4.getTAG().let { LoggerImpl.w(it, "[signInWithStoredPlayerId] Not exist saved session.") }

            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4SessionNotExist,
                "[signInWithStoredPlayerId] Not exist saved session."
            )
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        // The flag is raised only after every rejection above. An early failure therefore returns
        // without marking a sign-in as in progress.
        isInProgressSign = true

        // 자동 로그인 설정을 저장합니다.
        LoggerImpl.d("[signInWithStoredPlayerId] set AuthV4Account.enableAutoLogin from useAutoSignIn : $useAutoSignIn")
        // The auto-login choice is stored before internalSignInPlayer starts, not after it reports
        // a result.
        AuthV4Account.setEnableAutoLogin(useAutoSignIn)

        internalSignInPlayer(saved, fApiName, false, listener)
    }

}
