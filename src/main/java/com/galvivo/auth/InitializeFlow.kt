/*
 * Runs initialization as a sequence of suspending steps: settings, whitelist domain request,
 * agreement fetch, agreement decision, then showing the agreement, where each step gates the next.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement

internal suspend fun runInitializeFlow(
    initializeListener: AuthDataInterface.AuthInitializeListener,
    engagementListener: HiveUserEngagement.UserEngagementListener
) {
    try {
        val settingsResult = AuthImpl.initializeSettings(initializeListener, engagementListener)

        // A nonzero settings result ends this function early, after logging.
        if(settingsResult != 0) {
            LoggerImpl.i(AuthDataInterface.TAG, "initialize, initializeSettingsCompletion failed")
            return
        }

        // Emulator detection is posted to the main thread and not awaited, so it may finish after
        // the later steps start.
        Handler(Looper.getMainLooper()).post {
            AuthImpl.detectEmulator()
        }

        val getWhiteListDomain = requestWhiteListDomain()

        if (!getWhiteListDomain) {
            LoggerImpl.i(AuthDataInterface.TAG, "initialize, not exist response(getWhiteDomainCompletion)")
            return
        }

        val requestGetAgreementResult = requestGetAgreement()
        val determineAgreementShowingResult =
            determineAgreementShowing(requestGetAgreementResult)
        AuthImpl.showAgreement(
            determineAgreementShowingResult,
            AuthImpl.AuthInitHiveType.SDKV4
        )

    } catch (e: Exception) {
        // Exceptions from any step are logged at info level and not rethrown.
        LoggerImpl.i(AuthDataInterface.TAG, "initialize, exception : $e")
    }
}
