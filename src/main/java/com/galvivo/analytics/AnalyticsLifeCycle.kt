/*
 * Connects Hive lifecycle and activity events to AnalyticsImpl and RemoteLoggerV2, subscribing to
 * both sources as soon as it is constructed. Analytics is initialized with the device id and
 * configured analytics id at agreement or at setup finish, as isAgreementDetermineBaseAccount
 * chooses, and also when initialization finishes. Sign-in and sign-out turn the concurrent-user
 * log on and off.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.NetworkObserver
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

internal class AnalyticsLifeCycle : OnActivityLifecycle(),
    HiveLifecycle.HiveLifecycleListener {

    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    private fun analyticsInit() {
        val gameId = Configuration.analyticsId
        AnalyticsImpl.initialize(HiveLifecycle.getAccount().did, gameId)
        // The initial transfer state follows current network availability; onNetworkAvailable
        // updates it later.
        AnalyticsImpl.setTransferReadyState(HiveLifecycle.networkAvailable)
    }

    override fun onNetworkAvailable(isAvailable: Boolean) {
        AnalyticsImpl.setTransferReadyState(isAvailable)
    }

    override fun onAgreement() {
        if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
            analyticsInit()
        }

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
    }

    override fun onSetupFinished() {
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            analyticsInit()
        }

        AnalyticsImpl.sendDeviceInfoLog()
    }

    /**
     * Initializes regardless of isAgreementDetermineBaseAccount.
     */
    override fun onInitializeFinished() {
        analyticsInit()

        AnalyticsImpl.sendDeviceInfoLog()
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        // The network response observer attached in onCreate is detached once a user signs in.
        NetworkObserver.detach(AnalyticsImpl.networkResponseObserver)

        // Uses vid, else uid, treating blank as absent; e.g. vid "" and uid "u1" give "u1". With
        // neither, setCustomUserId is not called and the previous custom id stays.
        var customId = hiveAccount.vid
        if (customId.isNullOrBlank())
            customId = hiveAccount.uid
        if (customId.isNullOrBlank())
            customId = null

        customId?.let { AnalyticsImpl.setCustomUserId(it) }

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.activateConCurrentUserLog()
        AnalyticsImpl.sendStandardEvent(
            AnalyticsProviderAdapter.StandardEventType.SIGN_IN
        )

        AnalyticsImpl.sendDeviceInfoLog()
    }

    override fun onSignOut() {
        // Clearing the id and stopping the concurrent-user log mirror onSignIn.
        AnalyticsImpl.setCustomUserId(null)
        AnalyticsImpl.deactivateConcurrentUserLog()
        AnalyticsImpl.sendStandardEvent(
            AnalyticsProviderAdapter.StandardEventType.SIGN_OUT
        )
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        AnalyticsImpl.onNewIntent(activity, intent)
        RemoteLoggerV2.onNewIntent(activity, intent)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        NetworkObserver.attach(AnalyticsImpl.networkResponseObserver)
        AnalyticsImpl.onCreate(activity.intent)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        RemoteLoggerV2.onResume(activity)
    }
}
