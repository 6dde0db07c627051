package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Sign Out Listener 를 Coroutine 형태로 제공하기 위한 객체
 *
 * @property cont CancellableContinuation<Int>
 * @constructor
 */
internal class SignOutAwaitListener(
    private val cont: CancellableContinuation<Int>
) : AuthV4.AuthV4SignOutListener {

    override fun onAuthV4SignOut(result: ResultAPI) {
        // Resumes only once, with 0; a second resume would throw IllegalStateException.
        if (cont.isActive) {
            cont.resume(0)
        }
    }
}
