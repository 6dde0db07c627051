/*
 * Runs SDK v1 initialization: it sets the zone, runs the shared settings step, schedules emulator
 * detection on the main thread, then requests the whitelisted domains and the agreement data and
 * shows the agreement. AuthImpl.isInProgressInitializeV1 blocks re-entry while a run is active.
 * Any exception is logged and swallowed, so callers never see it thrown.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.standalone.HiveLifecycle

internal suspend fun initializeSDKV1(
    zone: HiveZoneType,
    initializeListener: AuthDataInterface.AuthInitializeListener?,
    engagementListener: HiveUserEngagement.UserEngagementListener?
) {
    LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, server state set (isSDKv1: ${!HiveLifecycle.isStandAlone})")

    // A second call made while a run is active returns silently, and its listener is never called
    // from here.
    if (AuthImpl.isInProgressInitializeV1) {
        return
    }
    AuthImpl.isInProgressInitializeV1 = true
    ConfigurationImpl.setZone(zone)

    try {
        // Any non-zero result ends the flow here, and nothing in this function notifies the
        // listener.
        if (AuthImpl.initializeSettings(initializeListener, engagementListener) != 0) {
            LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, initializeSettingsCompletion failed")
            return
        }

        Handler(Looper.getMainLooper()).post {
            AuthImpl.detectEmulator()
        }

        // A false result ends initialization before the agreement is requested or shown.
        if (!requestWhiteListDomain()) {
            LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, not exist response(getWhiteDomainCompletion)")
            return
        }

        val agreementResponse = requestGetAgreement()
        val agreement = AuthImpl.determineAgreementShowing(agreementResponse)

        AuthImpl.showAgreement(agreement, AuthImpl.AuthInitHiveType.SDKV1)

    } catch (e: Exception) {
        LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, exception : $e")
    }
}
