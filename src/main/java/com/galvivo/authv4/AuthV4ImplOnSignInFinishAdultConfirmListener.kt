/*
 * Adapts the adult-confirmation callback into a coroutine result by resuming the waiting
 * continuation with the result and identity as a pair.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.IdentityVerification
import kotlinx.coroutines.CancellableContinuation

class AuthV4ImplOnSignInFinishAdultConfirmListener(private val cont: CancellableContinuation<Pair<ResultAPI, IdentityVerification.Identity?>>) : (ResultAPI, IdentityVerification.Identity?) -> Unit {
    override fun invoke(resultApi: ResultAPI, identity: IdentityVerification.Identity?) {
        LoggerImpl.d("[onSignInFinish] adultConfirmResult: $resultApi")
        // The isActive check skips resuming a cancelled or already-resumed continuation, which
        // would otherwise throw.
        if (cont.isActive) {
            cont.resumeWith(Result.success(resultApi to identity))
        }
    }
}
