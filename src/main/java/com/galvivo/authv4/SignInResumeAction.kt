package com.galvivo.authv4

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 대기 중인 Continuation 을 재개하기 위한 Action 을 전달하는 객체
 *
 * @property cont CancellableContinuation<Any?>
 * @constructor
 */
internal class SignInResumeAction(private val cont: CancellableContinuation<Any?>) : Function0<Unit> {

    override fun invoke() {
        // Guard makes repeated or post-cancel invocations a no-op instead of throwing.
        if (cont.isActive) {
            cont.resume(null)
        }
    }

}
