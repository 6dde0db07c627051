/*
 * Turns the device-check callback into a coroutine result. A failure is passed through unchanged,
 * while any non-failure result is replaced by a fresh default ResultAPI before the waiting
 * continuation resumes.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation

class AuthV4ImplOnSignInFinishDeviceListener(private val cont: CancellableContinuation<ResultAPI>) : (ResultAPI) -> Unit {
    override fun invoke(checkDeviceResult: ResultAPI) {
        LoggerImpl.d("checkDeviceResult: $checkDeviceResult")
        if (checkDeviceResult.isFailure) {
            if (cont.isActive) {
                cont.resumeWith(Result.success(checkDeviceResult))
            }
        } else {
            if (cont.isActive) {
                cont.resumeWith(Result.success(ResultAPI()))
            }
        }
    }
}
