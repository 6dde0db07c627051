/*
 * Suspends until the whitelist-domain request calls back. WhiteListDomainCallback always resumes
 * with true, so this call never returns false.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun requestWhiteListDomain(): Boolean {
    LoggerImpl.i(AuthV4.TAG, "[requestGetWhiteListDomain (initialize flow 2). provision/get-whitelist-domain 통신]")
    return suspendCancellableCoroutine { cont ->
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser(WhiteListDomainCallback(cont))
    }
}
