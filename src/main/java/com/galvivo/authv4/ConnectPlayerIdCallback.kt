package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.Connect
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Stores pgs player id into Connect and resumes continuation.
 */
internal class ConnectPlayerIdCallback(
    private val connect: Protocol<Connect>,
    private val cont: CancellableContinuation<Boolean>
) : (ResultAPI, String?, String?) -> Unit {

    /**
     * The api result and country are ignored.
     */
    override fun invoke(api: ResultAPI, uid: String?, country: String?) {
        // Use playerId(uid) as `pgs_player_id` param.
        if (!uid.isNullOrBlank()) {
            // A null or blank uid leaves the param unset.
            connect.setParam(HiveKeys.KEY_pgs_player_id, uid)
        }
        // Continue regardless of result.
        if (cont.isActive) {
            // Skips resuming when already completed or cancelled, since a second resume throws.
            cont.resume(true)
        }
    }
}
