/*
 * Logs the configured reference SDK version at info level under a fixed tag, and skips the log
 * when the version string is empty.
 */
package com.galvivo.authv4

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

/**
 * ReferenceSDKVersion > Console 로그 기록
 */
internal fun printLogRefSdkVersion() {
    ConfigurationImpl.referenceSDKVersion
        .let { text ->
            if (text.isNotEmpty()) {
                "Hive".let { tag ->
                    LoggerImpl.i(tag, text)
                }
            }
        }
}
