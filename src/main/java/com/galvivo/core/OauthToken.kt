/*
 * Serializable OAuth token base: setting a non-null accessToken makes this instance the shared
 * currentOauthToken, and setting null clears it. Subclasses implement refresh() off the main
 * thread, and isExpire() treats a missing or undecodable token as expired.
 */
package com.galvivo.core

import androidx.annotation.WorkerThread
import java.io.Serializable

abstract class OauthToken : Serializable {
    var accessToken: String? = null
        set(value) {
            field = value
            currentOauthToken = if (value != null) this else null
        }
    var refreshToken: String? = null

    @WorkerThread
    abstract fun refresh(): Boolean

    fun isExpire(margin: Int = 0): Boolean = runCatching {
        accessToken?.let { Jwt(it).isExpire(margin) } ?: true
    }.onFailure {
        Logger.w("JWT decoded Exception: $it")
    }.getOrDefault(true)

    companion object {
        var currentOauthToken: OauthToken? = null
    }
}
