/*
 * Logs at info level under the Hive tag a fixed core and protocol version text, followed by the
 * configured SDK version.
 */
package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl

internal fun logVersionInfo() {
    val hiveSdkVersion = Configuration.hiveSDKVersion

    LoggerImpl.i("Hive", "\n\n=== Hive Core Version ===\nHive Core = 26.4.0\nHive Protocol = 26.4.0\n\n=== SDK Version ===\n\nHive SDK = $hiveSdkVersion\n")
}
