/*
 * Supplies a fresh SignInPlayer on each invoke, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.SignInPlayer

/**
 * Creates a SignInPlayer protocol request.
 */
internal object SignInPlayerFactory : () -> SignInPlayer {
    override fun invoke(): SignInPlayer = SignInPlayer::class.java.getDeclaredConstructor().newInstance()
}
