/*
 * Logs the result and hashed value at debug level, then passes both unchanged to the listener on
 * the calling thread.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal fun notifyHashedDi(
    resultApi: ResultAPI,
    hashedDi: String,
    listener: AuthV4.AuthV4GetHashedDiListener,
) {
    LoggerImpl.d("[AuthV4] getHashedDi: $resultApi         hashedDi: $hashedDi")
    listener.onAuthV4GetHashedDi(resultApi, hashedDi)
}
