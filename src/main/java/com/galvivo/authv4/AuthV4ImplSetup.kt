/*
 * Runs the AuthV4 setup sequence as one suspending call on a scope the caller supplies. Side work
 * is launched without being awaited: version and advertising logs, the emulator check, and the
 * provision and promotion downloads. Metadata with agreement, and then integration with IdP, are
 * requested in pairs and awaited in a fixed order. Each response feeds an AuthV4Impl step, and any
 * step can stop setup by returning false. The time spent on agreement and maintenance handling is
 * measured apart, so the final logs can show the flow time without it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// setup(AuthV4SetupListener) 함수
internal class AuthV4ImplSetup(
    private val setupListener: AuthV4.AuthV4SetupListener?
) {

    /**
     * Runs setup at most once at a time: an already initialized SDK or an in-progress setup is
     * reported on the main thread and nothing else starts.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Start of the whole run; both timing logs at the end measure from here.
        val startTimestamp = System.currentTimeMillis()

        // If the SDK was already initialized through the first-generation auth, this setup is
        // refused outright.
        if (AuthImpl.isInitialize) {
            withContext(Dispatchers.Main) {
                reportAlreadyInitialized(setupListener)
            }
        } else {
            // setup 진행 중 중복 호출 방어
            if (AuthV4Impl.isInProgressSetup) {
                withContext(Dispatchers.Main) {
                    reportSetupInProgress(setupListener)
                }
            } else {
                // The flag is set before any work is launched, so a second call made while this
                // one is suspended takes the in-progress branch.
                AuthV4Impl.isInProgressSetup = true
                NetworkSessionDelimiter.reset()

                // The wrapped callback is stored on AuthV4Impl so that the flow steps called below
                // can report through it; it wraps the caller's listener, which may be null.
                val setupCallback: AuthV4.AuthV4SetupListener = AuthV4SetupCallback(LoggerImpl.getCallMethodName(2), setupListener)
                AuthV4Impl.internalAuthV4SetupListener = setupCallback

                // default setup
                scope.launch(AuthV4Impl.defaultDispatcher) {
                    // Launched without being awaited, so version logging does not hold up the
                    // steps below.
                    logVersionInfo()
                }

                val parseXmlJob = scope.async(AuthV4Impl.defaultDispatcher) {
                    // The parse step gets the caller's listener itself, not the wrapped callback.
                    AuthV4Impl.parseXmlConfiguration(setupListener)
                }

                // A false parse result ends setup here, before any network flow starts and without
                // the timing logs.
                if (!parseXmlJob.await()) {
                    return
                }

                scope.launch(AuthV4Impl.defaultDispatcher) {
                    logAdvertisingInfo(setupListener)
                }

                // 에뮬레이터 체크는 메인 스레드에서 진행
                AuthV4Impl.mainLooperHandler.post {
                    Android.isEmulator()
                    AuthV4Impl.checkEmulator()
                }

                // io setup
                scope.launch(AuthV4Impl.ioDispatcher) {
                    // The provision download is also left running; nothing below waits for it.
                    AuthV4Impl.setupProvisionDownload()
                }

                val metaFlowJob = scope.async(AuthV4Impl.ioDispatcher) {
                    AuthV4Impl.metadataFlow()
                }

                val agreementFlowJob = scope.async(AuthV4Impl.ioDispatcher) {
                    AuthV4Impl.agreementFlow()
                }

                // metaData가 온 이후 동기 처리
                var timeCount = System.currentTimeMillis()

                // Metadata and agreement were both requested above and run concurrently. Metadata
                // must be applied to the configuration before the funnel log and the country
                // check.
                val metaData = metaFlowJob.await()
                // init flow
                if (!AuthV4Impl.setMetadataToConfiguration(metaData)) {
                    // Returning here skips the SDK_BEGIN funnel log; the agreement request already
                    // started is not cancelled and keeps running in the scope.
                    return
                }

                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)

                // The blocked-country check reads the same metadata, after the configuration has
                // been updated with it.
                if (!AuthV4Impl.processProvisionBlockedCountry(metaData)) {
                    return
                }

                // AgreementFlow 응답이 없으면 약관 처리를 건너뜀
                val agreement = agreementFlowJob.await()
                // A null agreement response skips agreement handling; setup continues.
                if (agreement != null) {
                    if (!AuthV4Impl.processAgreementWithMaintenance(agreement)) {
                        return
                    }
                }
                // Time spent waiting for metadata and handling agreement, possibly including
                // dialogs. It is left out of the "flow time" log. For example, a total of 3000 ms
                // with 1200 ms of delay logs 1800 ms.
                var uiDelayTime = System.currentTimeMillis() - timeCount    // 추가해야할 딜레이 time

                // get sso integration setting
                val integrationFlowJob = scope.async(AuthV4Impl.ioDispatcher) {
                    // Integration and IdP requests start together before either is awaited, so the
                    // IdP request overlaps integration and maintenance handling.
                    AuthV4Impl.integrationFlow()
                }

                // get idp setting
                val idpFlowJob = scope.async(AuthV4Impl.ioDispatcher) {
                    AuthV4Impl.idpFlow()
                }

                val integrationResponse = integrationFlowJob.await()

                AuthV4Impl.processProvisionIntegration(integrationResponse)
                // The default integration task runs only when the agreement does not determine the
                // base account.
                if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
                    // Started without waiting, so the promotion download runs alongside
                    // maintenance handling.
                    scope.launch(AuthV4Impl.defaultDispatcher) {
                        requestPromotionDownload()
                    }
                }

                // Integration flow 호출 완료 후 Integration Maintenance 진행
                timeCount = System.currentTimeMillis()

                val maintenanceResult = AuthV4Impl.processProvisionIntegrationMaintenance(integrationResponse)
                // The NOTICE_POPUP funnel log is sent even when maintenance stops setup.
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)
                if (!maintenanceResult) {
                    return
                }
                // Adds to the earlier delay: for example, 1200 ms for agreement plus 800 ms for
                // maintenance makes 2000 ms.
                uiDelayTime += System.currentTimeMillis() - timeCount

                // The IdP list was requested alongside the integration flow, so by this point it
                // may already be complete.
                val idpResponse = idpFlowJob.await()

                if (!AuthV4Impl.processGetIDPList(idpResponse)) {
                    return
                }

                // Reached only when every step above returned true.
                AuthV4Impl.processSignInType()

                val finishTimestamp = System.currentTimeMillis()
                LoggerImpl.i("Setup flow ui delayed ${uiDelayTime} ms")
                // A 5000 ms run with 2000 ms of delay logs 3000 ms here, while the next line logs
                // the full 5000 ms.
                LoggerImpl.i("Setup flow time is ${finishTimestamp - startTimestamp - uiDelayTime} ms")
                LoggerImpl.i("Setup flow full completed in ${finishTimestamp - startTimestamp} ms")
            }
        }
    }
}
