/*
 * Parses the configuration XML file and returns whether parsing succeeded. On success, a true
 * AgeGateU13 value from Configuration is stored in ConfigurationImpl. On failure, the error is
 * reported to the listener on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Configuration XML 파일 파싱.
 */
internal suspend fun AuthV4Impl.parseXmlConfiguration(setupListener: AuthV4.AuthV4SetupListener?): Boolean {

    val parseResult = ConfigurationImpl.parseXmlConfigurationFile()

    if (parseResult) {
        // Configuration XML에 AgeGateU13이 있으면 캐시에 저장
        val ageGateU13Cache = Configuration.ageGateU13
        // Only true is stored, so false leaves the cached setting as it was.
        if (ageGateU13Cache) {
            try {
                LoggerImpl.i(AuthV4.TAG, "Saved AgeGateU13 : $ageGateU13Cache")
                ConfigurationImpl.ageGateU13 = ageGateU13Cache
            } catch(_: Exception) {}
        }
    } else { // Cancel current process
        // Switches to the main dispatcher for the listener callback and suspends until the error
        // report returns.
        withContext(Dispatchers.Main) {
            AuthV4Impl.parseXmlError(setupListener)
        }
    }
    return parseResult
}
