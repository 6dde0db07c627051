/*
 * Reads the "app_store_accountability_act" metadata flag, defaulting to false, by suspending until
 * the metadata listener resumes the coroutine. It caches the flag in Configuration.isUsedAgeRange
 * and then notifies the caller's listener on the main thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun fetchAgeRange(
    listener: AuthV4.AuthV4GetAgeRangeListener
) {
    val usedAgeRange = suspendCancellableCoroutine<Boolean> { continuation ->
        ConfigurationImpl.getMetaData(
            "app_store_accountability_act",
            false,
            AgeRangeMetaDataListener(continuation)
        )
    }
    Configuration.isUsedAgeRange = usedAgeRange
    withContext(Dispatchers.Main) {
        notifyAgeRangeListener(listener)
    }
}
