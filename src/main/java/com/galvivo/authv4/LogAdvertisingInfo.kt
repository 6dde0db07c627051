/*
 * Writes a debug log block holding the advertising ID, or a note when it is null. It then runs
 * remote logging validation against the most recent activity and logs the setup API call at info
 * level.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

internal fun logAdvertisingInfo(setupListener: AuthV4.AuthV4SetupListener?) {
    val advertisingId = Android.getAdvertisingId()
    val log = StringBuilder().apply {
        append("\n=== Advertising ID in setup ===\n")
        if (null != advertisingId) {
            append(advertisingId)
        } else {
            append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
        }
        append( "\n=== Advertising ID ===\n\n")
    }
    LoggerImpl.dL(log.toString())

    RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

    // The listener is formatted with %s, so a null listener appears as the text null.
    val message = String.format("[API_CALL] ===  %s ===\nlistener = %s", "AuthV4.setup()", setupListener)
    LoggerImpl.i(AuthV4.TAG, message)
}
