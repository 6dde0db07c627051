/*
 * Logs the configured reference SDK version under the Hive tag, but only when it is non-empty.
 */
package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

suspend fun printLogRefSDKVersion() {
  val sdkVersion = ConfigurationImpl.referenceSDKVersion
  if (sdkVersion.isNotEmpty()) {
    LoggerImpl.i("Hive", sdkVersion)
  }
}
