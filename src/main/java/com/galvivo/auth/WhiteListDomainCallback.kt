/*
 * A function-typed callback that resumes the suspended requestWhiteListDomain call. It must be
 * invoked at most once, because a second resume of the continuation throws IllegalStateException.
 */
package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes with true whatever the response holds.
class WhiteListDomainCallback(private val cont: CancellableContinuation<Boolean>) : (Int, GetWhiteListDomainByActiveUser) -> Unit {
    override fun invoke(statusCode: Int, getWhitelistDomain: GetWhiteListDomainByActiveUser) {
        cont.resume(true)
    }
}
