/*
 * Prepares auth initialization in one pass. It refuses to run when setup is already done or a run
 * is active, then logs the SDK version and advertising ID, attaches the engagement listener and
 * parses the XML configuration. It then installs an internal listener that later clears both
 * in-progress flags and forwards the result to the caller on the main thread. It returns 0 when
 * setup proceeds and -99 when it stops early, and each -99 path posts a main-thread runnable built
 * from the caller's listener.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement

internal suspend fun initializeSettingsInternal(
    engagementListener: HiveUserEngagement.UserEngagementListener?,
    initializeListener: AuthDataInterface.AuthInitializeListener?
): Int {
    LoggerImpl.i(AuthDataInterface.TAG, "initializeSettings")

    // This guard returns before the in-progress flags are touched.
    if (AuthV4Impl.isSetup) {
        Handler(Looper.getMainLooper()).post(initializeSettingsOnAlreadySetUp(initializeListener))
        return -99
    }

    if (AuthImpl.isInProgressInitialize) {
        Handler(Looper.getMainLooper()).post(initializeSettingsOnInProgress(initializeListener))
        return -99
    }

    // The flag is set before any work and cleared only on a configuration parse failure or when
    // the internal listener fires.
    AuthImpl.isInProgressInitialize = true
    NetworkSessionDelimiter.reset()

    // The caller's method name is captured now at depth 2 so the forwarded callback can report it
    // later.
    val fnName = LoggerImpl.getCallMethodName(2)
    val msg = StringBuffer()
        .append("\n=== SDK Version ===\n")
        .append("HIVE SDK=").append(Configuration.hiveSDKVersion).append("\n")
        .append("=== SDK Version ===\n\n").append("\n")
    LoggerImpl.d(AuthDataInterface.TAG, msg.toString())

    if (engagementListener != null) {
        (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)?.let { userEngagement ->
            userEngagement.setEngagementListener(engagementListener)
        }
    }

    // Both flags are cleared on this failure so a later call can retry, since otherwise the guards
    // here and in initializeSDKV1 would keep returning early.
    if (!ConfigurationImpl.parseXmlConfigurationFile()) {
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        Handler(Looper.getMainLooper()).post(initializeSettingsOnParseError(initializeListener))
        return -99
    }

    val advertisingId = Android.getAdvertisingId()
    val advertisingSB = StringBuffer()
    advertisingSB.append("\n=== Advertising ID in initialize ===\n")

    if (advertisingId != null) {
        advertisingSB.append(advertisingId)
    } else {
        advertisingSB.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
    }
    advertisingSB.append("\n=== Advertising ID ===\n\n")
    LoggerImpl.dL(advertisingSB.toString())

    // The return value is discarded.
    Android.isEmulator()
    RemoteLoggerV2.discardStackedLog()

    // The listener is stored rather than invoked, so initialization ends only when other code
    // calls it.
    AuthImpl.internalAuthInitializeListener = object : AuthDataInterface.AuthInitializeListener {
        override fun onAuthInitialize(result: ResultAPI, authInitResult: AuthDataInterface.AuthInitResult?) {
            AuthImpl.isInProgressInitialize = false
            AuthImpl.isInProgressInitializeV1 = false
            Handler(Looper.getMainLooper()).post(initializeSettingsOnAuthInitialize(fnName, result, initializeListener, authInitResult))
        }
    }

    val message = String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthSupport.initialize()", initializeListener)
    LoggerImpl.i(AuthDataInterface.TAG, message)

    // Only the exact string "false" triggers the referrer call. On success the value becomes
    // "true" and is written out, so the call happens once, while a failed call leaves "false" for
    // the next initialize to retry.
    val isSendReferrer = Property.INSTANCE.getValue("auth.is_sent_referrer")
    if ("false" == isSendReferrer) {
        AuthNetwork.ActiveUser.referrer {
            if (it.response.isSuccess) {
                LoggerImpl.i(AuthDataInterface.TAG, "[initialize] Call referrer API success")
                Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                Property.INSTANCE.writeProperties()
            }
        }
    }

    // A result of 0 tells the caller to continue, and the actual init result arrives later through
    // the internal listener.
    return 0
}
