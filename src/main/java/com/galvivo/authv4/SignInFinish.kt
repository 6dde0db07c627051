/*
 * Finishes a sign-in by running a fixed sequence of post-sign-in checks for one player, then hands
 * off to finishSignIn on the main thread. The checks are, in order: agreement, real-name
 * verification, adult confirmation, identity exchange, device management, profile loading,
 * repayment, GDPR and the Funtap inspection. Each callback-based module is bridged with
 * suspendCancellableCoroutine, so each step waits for the previous one. A failing step clears the
 * in-memory account with AuthV4Account.memoryReset, reports the failure to the listener and
 * returns early. AuthV4Impl flags and AuthV4Impl.recentIdentity are shared state that this flow
 * reads and clears.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs as an extension on CoroutineScope so that fire-and-forget work, such as the promotion
 * download, can be launched in the caller's scope without being awaited.
 */
internal suspend fun CoroutineScope.signInFinish(
    playerInfo: AuthV4.PlayerInfo,
    listener: AuthV4.AuthV4SignInListener?,
    signInResult: ResultAPI,
    fApiName: String,
) {
    // The sign-in is no longer marked in progress from this point on. The auto sign-in flag copies
    // the account's enableAutoLogin setting.
    AuthV4Impl.isInProgressSign = false
    AuthV4Impl.isAutoSignIn = AuthV4Account.enableAutoLogin

    // Agreement Determined Base Account: check the player's agreement state.
    val agreementDetermineBasePlayerResult = async(AuthV4Impl.ioDispatcher) {
        AuthV4ImplAgreementDetermineBasePlayerFlow(playerInfo)
    }.await()
    // A null result from the agreement flow skips the agreement prompt entirely.
    if (agreementDetermineBasePlayerResult != null) {
        val (_, apiResult) = agreementDetermineBasePlayerResult
        // Suspends until processAgreement resumes the continuation with the user's choice. The
        // cast assumes the API result is an AgreementDetermineBasePlayer.
        val isAgreed = suspendCancellableCoroutine<Boolean> { continuation ->
            AuthV4Impl.processAgreement(
                (apiResult as AgreementDetermineBasePlayer).response,
                continuation,
            )
        }
        // When the agreement is declined, sign-in is reported as cancelled with code -6 and
        // nothing after this point runs.
        if (!isAgreed) {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(
                ResultAPI(
                    -6,
                    ResultAPI.Code.AuthV4CancelDialog,
                    "Agreement determine base account has been canceled."
                ),
                null
            )
            return
        }
    }

    // Agreement Determined Base Account: update sent player ID.
    val propertySentPlayer =
        Property.INSTANCE.getValue("authv4.agreement_sent_player_list")
    // A stored value that is missing, blank or not valid JSON becomes an empty object, so the
    // player then counts as not yet sent.
    val jsonSentPlayerList = runCatching {
        if (propertySentPlayer.isNullOrBlank()) JSONObject() else JSONObject(
            propertySentPlayer
        )
    }.getOrDefault(JSONObject())
    var isNotSent = true
    // Only the keys are compared, against the player ID as a string: player ID 12345 matches the
    // key "12345".
    jsonSentPlayerList.keys().forEach {
        if (it == playerInfo.playerId.toString()) isNotSent = false
    }
    // saveSentPlayerList runs on the IO dispatcher, and only when no key matched.
    if (isNotSent) {
        withContext(AuthV4Impl.ioDispatcher) {
            saveSentPlayerList(playerInfo, jsonSentPlayerList)
        }
    }

    // This branch always returns. When verification completes, its callback starts a new AUTO
    // sign-in with the same listener, and the steps below are not run by this call.
    if (signInResult.code == ResultAPI.Code.RealNameVerification) {
        val realNameVerification =
            HiveModuleManager.getHiveModule(RealNameVerification::class.java.name) as? RealNameVerification
        if (realNameVerification != null) {
            realNameVerification.verify(HiveActivity.recentActivity, AuthV4Account.toHiveAccount()) {
                AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, null, true, listener)
            }
        } else {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveRealNameVerification library missing."
                ),
                null
            )
        }
        return
    }

    // The mode is uppercased first, so "adult" also matches. Any other mode yields a default
    // ResultAPI and no identity.
    val (adultConfirmResult, adultConfirmIdentity) = when (Configuration.verificationMode.uppercase()) {
        "ADULT" -> suspendCancellableCoroutine<Pair<ResultAPI, IdentityVerification.Identity?>> { continuation ->
            val adultConfirm =
                HiveModuleManager.getHiveModule(AdultConfirm::class.java.name) as? AdultConfirm
            if (adultConfirm != null) {
                adultConfirm.show(
                    HiveActivity.recentActivity,
                    AuthV4Impl.recentIdentity,
                    AuthV4ImplOnSignInFinishAdultConfirmListener(continuation)
                )
            } else {
                AuthV4Account.memoryReset()
                // Resuming only while the continuation is active avoids resuming one that has
                // already been cancelled.
                if (continuation.isActive) {
                    continuation.resume(
                        Pair(
                            ResultAPI(
                                -13,
                                ResultAPI.Code.CommonLibraryMissing,
                                "HiveAdultConfirm library missing."
                            ),
                            null
                        )
                    )
                }
            }
        }

        else -> {
            LoggerImpl.d("[AdultConfirm] verificationMode: ${Configuration.verificationMode}")
            Pair(ResultAPI(), null)
        }
    }
    if (adultConfirmResult.isFailure) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(
            adultConfirmResult,
            null
        )
        return
    }

    // An identity from adult confirmation takes precedence. Otherwise the stored recentIdentity is
    // exchanged through the IdentityVerification module. If the module is missing or the exchange
    // returns null, only a warning is logged and sign-in continues without an identity.
    var recentIdentity: IdentityVerification.Identity? = adultConfirmIdentity
    if (recentIdentity == null) {
        AuthV4Impl.recentIdentity?.let {
            val identityVerification =
                HiveModuleManager.getHiveModule(IdentityVerification::class.java.name) as? IdentityVerification
            recentIdentity = identityVerification?.exchangeSignature(
                HiveLifecycle.getAccount(),
                it
            )
            if (recentIdentity != null) {
                LoggerImpl.d(
                    "[IdentityVerification] exchangeSignature: Success."
                )
            } else {
                LoggerImpl.w(
                    "[IdentityVerification] exchangeSignature: Failed."
                )
            }
        }
    }

    // The explicit comparison with false means a null flag runs the device check just as true
    // does.
    val deviceManagementResult = if (getDeviceManagementFlag() == false) {
        ResultAPI()
    } else {
        suspendCancellableCoroutine<ResultAPI> { continuation ->
            val isRestricted = Configuration.ageGateU13 || playerInfo.isGuest()
            val deviceManagement =
                HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement
            if (deviceManagement != null) {
                deviceManagement.checkDevice(
                    HiveActivity.recentActivity,
                    HiveLifecycle.getAccount(),
                    isRestricted,
                    recentIdentity?.phoneCode,
                    recentIdentity?.phoneNumber,
                    recentIdentity?.signature,
                    AuthV4ImplOnSignInFinishDeviceListener(continuation),
                )
            } else {
                AuthV4Account.memoryReset()
                if (continuation.isActive) {
                    continuation.resume(
                        ResultAPI(
                            -13,
                            ResultAPI.Code.CommonLibraryMissing,
                            "HiveDeviceManagement library missing."
                        )
                    )
                }
            }
        }
    }
    if (deviceManagementResult.isFailure) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(
            deviceManagementResult,
            null
        )
        return
    }

    val providerInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
    val membershipSession = AuthV4ProviderHive.userToken
    // A membership session is requested only when a HIVE provider is linked and the token is null
    // or blank. Its callback is empty, and this step does not wait for it.
    if (providerInfo != null && (membershipSession == null || membershipSession.isBlank())) {
        AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo) { }
    }

    // Waits for the profile listener to resume the continuation. The resumed value is not used
    // here.
    suspendCancellableCoroutine { continuation ->
        AuthV4Impl.getProfile(
            arrayListOf(playerInfo.playerId),
            AuthV4ImplOnSignInFinishProfileListener(playerInfo, continuation)
        )
    }

    if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
        // The promotion download is launched without being awaited, so it never delays or fails
        // the sign-in.
        launch(AuthV4Impl.defaultDispatcher) {
            requestSignInPromotionDownload()
        }
    }

    // Works like the real-name branch: a completed repayment starts a new AUTO sign-in, a missing
    // module fails with -13, and either way this call returns.
    if (signInResult.code == ResultAPI.Code.RefundUser) {
        val repayment = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
        if (repayment != null) {
            repayment.showRepayment(HiveActivity.recentActivity, AuthV4Account.toHiveAccount()) {
                AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, null, true, listener)
            }
        } else {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveIapV4:Repayment"
                ),
                null
            )
        }
        return
    }

    // The GDPR check runs only for players with a linked HIVE provider. Other players resume at
    // once with null.
    suspendCancellableCoroutine { continuation ->
        if (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null) {
            AuthV4Impl.checkGDPRAgreement(playerInfo, SignInResumeAction(continuation))
        } else if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    // The inspection requires both the Funtap provider module and the government-review flag to be
    // set.
    if ((HiveModuleManager.getHiveModule(ProviderFuntap::class.java.name) as? ProviderFuntap) != null &&
        Configuration.isFunTapUnderGovernmentReview
    ) {
        val result = AuthV4Impl.startFuntapInspection(playerInfo.playerId.toString())
        if (result.isFailure) {
            AuthV4Account.memoryReset()
            listener?.onAuthV4SignIn(result, null)
            return
        }
    }

    // Clearing recentIdentity here stops a later sign-in from reusing this identity.
    AuthV4Impl.recentIdentity = null
    // finishSignIn runs on the main dispatcher and is the only path that reaches it without an
    // early return.
    withContext(Dispatchers.Main) {
        finishSignIn(fApiName, signInResult, playerInfo, listener)
    }
}
