package com.galvivo.authv4

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.module.interfaces.HiveAuthV4
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject

// This file is part of AuthV4Impl. It holds the setup steps that handle the agreement,
// provisioning, sign-in type, notice, promotion and metadata responses, plus the
// callbacks that forward results to listeners.
object AuthV4Impl : HiveAuthV4 {
    /**
     * In the code shown, this is written only while signed out, in
     * onShowIdentityVerificationResult.
     */
    var recentIdentity: IdentityVerification.Identity? = null
    private var idpList = ArrayList<AuthV4.ProviderType>()
    /**
     * Maintenance runnables and chatbot failure callbacks are posted here, so they run on the main
     * thread.
     */
    val mainLooperHandler = Handler(Looper.getMainLooper())

    // ------------------------------------------------------------------
    // InitV4 request method functions
    // ------------------------------------------------------------------

    internal suspend fun processAgreementWithMaintenance(data: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        // The Boolean result comes only from processAgreement, which receives this continuation on
        // both paths. When maintenance entries exist, it runs on the main thread after the
        // maintenance runnable hands control back.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val (resultApi, getAgreement, maintenanceArrayList) = data
            val agreementResponse = getAgreement.response

            if (agreementResponse.isSuccess) {
                // check maintenance
                if (maintenanceArrayList.isNotEmpty()) {
                    val runnable = createMaintenanceRunnable(0, maintenanceArrayList) { processAgreement(agreementResponse, continuation) }
                    mainLooperHandler.post(runnable)
                } else {
                    processAgreement(agreementResponse, continuation)
                }
            } else {
                // A failed agreement response skips the maintenance entries and goes straight to
                // processAgreement.
                processAgreement(agreementResponse, continuation)
            }
        }
    }

    internal suspend fun processProvisionIntegrationMaintenance(data: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

            val (resultApi, _, maintenanceArrayList) = data

            // The isActive checks keep a cancelled or already-resumed continuation from being
            // resumed, since a second resume throws. When the coroutine is no longer active,
            // nothing is delivered.
            if (resultApi.isFailure) {
                onSetupFail(resultApi)
                if (continuation.isActive) continuation.resume(false)
            } else if (maintenanceArrayList.isNotEmpty()) {
                // check maintenance
                val runnable = createMaintenanceRunnable(0, maintenanceArrayList) {
                    if (continuation.isActive) continuation.resume(true)
                }
                mainLooperHandler.post(runnable)
            } else if (continuation.isActive) {
                continuation.resume(true)
            }
        }
    }

    internal fun processProvisionIntegration(data: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val (resultApi, integration) = data

        // On failure, no did, mirror URLs or agreement flag are written.
        if (!resultApi.isSuccess) {
            return
        }

        // The did is stored only when non-blank on a successful response. Otherwise the previous
        // did stays, and processSignInType reports it if it is blank.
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
        // The property is written to disk immediately so the flag survives a restart before
        // sign-in.
        Property.INSTANCE.writeProperties()
    }

    internal suspend fun processProvisionBlockedCountry(data: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val (resultApi, metadata, maintenanceArrayList) = data

            if (resultApi.isSuccess) {
                // check maintenance
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

                if (maintenanceArrayList.isNotEmpty()) {
                    // Success resumes with true only after the maintenance runnable runs its
                    // completion.
                    val runnable = createMaintenanceRunnable(0, maintenanceArrayList) {
                        if (continuation.isActive) continuation.resume(true)
                    }
                    mainLooperHandler.post(runnable)
                } else {
                    if (continuation.isActive) continuation.resume(true)
                }

            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${metadata.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")

                // Failure reports setup failure before resuming with false.
                onSetupFail(resultApi)

                if (continuation.isActive) {
                    continuation.resume(false)
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------- //

    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")
        AuthV4Network.isGamerId(provider) { resultApi: ResultAPI, isGamerId: Boolean, signature: String, url: String ->
            if (resultApi.isSuccess) {
                // A gamer id opens the UI with a cleared background and hands signature and url to
                // the callback. Otherwise sign-in continues directly with an empty second
                // argument.
                if (isGamerId) {
                    val intent = Intent()
                    intent.putExtra("hive_ui_clear_background", true)
                    HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ProcessGamerIdSignInCallback(provider, signature, url, fApiName, listener))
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
        if (resultApi.isSuccess) {
            // Same branching as processGamerId, but for a custom provider identified by name.
            if (isGamerId) {
                val intent = Intent()
                intent.putExtra("hive_ui_clear_background", true)
                HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ProcessGamerIdCustomSignInCallback(signature, url, loginProviderName, fApiName, listener) )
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
            // Only the reference is stored, so later changes to the passed list show up in
            // idpList.
            idpList = list
            return true

        } else {
            // Only AuthV4ServiceShutdown stops setup. Any other failure returns true and keeps the
            // previous idpList, which processSignInType rejects when there is no saved player
            // info.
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

        // The request runs on a new thread so the caller is not blocked. Its result is only
        // logged, and no listener is called.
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

        // When the promotion module is absent or of another type, the safe cast gives null and the
        // request is skipped.
        val promotion: HivePromotion? = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

        promotion?.requestDownloadInfo("v4", isAgreementDetermineBaseAccount)
    }

    // CheckDownload in Setup process.
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]");

        // If this request succeeds, the 'check download' result is saved in the local device.
        if (AuthV4Verifier.checkDownload(true)) {
            val addDownloadRequest = AuthV4Network.Provision.addDownload()
            // This cast throws ClassCastException if request() returns anything other than
            // AddDownload.
            val addDownloadResponse = addDownloadRequest.request() as AddDownload

            if (addDownloadResponse.response.isSuccess) {
                // The 'check download' result is set to true only on a successful response.
                // Otherwise it keeps the false written in processProvisionIntegration.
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

        if (did.isNullOrBlank()) {
            result = ResultAPI(-5, ResultAPI.Code.AuthV4InvalidParamDid, "did is null")
        }

        // Later checks overwrite the earlier result. With a blank did, no saved player info and an
        // empty idpList, the result is -8 AuthV4InvalidResponseData. With a blank did but saved
        // player info, it is -5 AuthV4InvalidParamDid.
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
        val (resultApi, metadata) = data
        val metadataResponse = metadata.response

        if (resultApi.isSuccess) {
            val configuration = Configuration
            configuration.hiveCountry = metadataResponse.hiveCountry
            // A missing timezone becomes an empty JSONObject, while missing whiteListDomains stays
            // null.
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
            configuration.offlineMode = metadataResponse.isOfflineMode
            configuration.ccuDeactivate = metadataResponse.isCcuDeactivate
            configuration.eEACountry = metadataResponse.isEEACountry
            configuration.primaryClientId = metadataResponse.primaryClientId
            configuration.verificationMode = metadataResponse.verificationMode

            // close age range
            configuration.usedAgeRange = metadataResponse.isUsedAppStoreAccountability
            configuration.effectiveStatusAgeRange = metadataResponse.effectiveStatusAppStoreAccountability

            configuration.funTapUnderGovernmentReview = metadataResponse.isFunTapUnderGovernmentReview
        }

        // This check runs whether or not resultApi succeeded, but Configuration is only updated on
        // success. A blank primary Client-ID always ends setup with -13 and returns false.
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
            // Failures are delivered on the main thread. On success, internalShowChatbotInquiry is
            // called on the current thread.
            mainLooperHandler.post { onShowChatbotInquiryResult(method, resultApi, listener) }
        } else {
            internalShowChatbotInquiry(method, key, listener);
        }
    }

    private fun onShowDeviceManagementResult(
        listener: AuthV4.AuthV4ShowDeviceManagementListener,
        resultApi: ResultAPI
    ) {
        // This callback logs only the result, without a method name.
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

    private fun onShowIdentityVerificationResult(
        method: String,
        listener: AuthV4.AuthV4ShowIdentityVerificationListener,
        resultApi: ResultAPI,
        identity: IdentityVerification.Identity?
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, method, resultApi.toString());

        val identityResult =
            if (identity != null) {
                // The identity is cached in recentIdentity only when isSignIn() returns false. A
                // signed-in session gets the result without caching.
                if (HiveLifecycle.isSignIn() == false) {
                    AuthV4Impl.recentIdentity = identity
                }

                AuthV4.Identity().apply {
                    // Null identity fields are passed to the listener as empty strings. A null
                    // identity yields a null result.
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

}
