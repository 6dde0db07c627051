/*
 * Copies the stored query parameters into the given protocol, only for names it lacks, and
 * consumes the stored map even when nothing is copied.
 */
@file:JvmName("UserEngagementEventKt")

package com.galvivo.userengagement

import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import org.json.JSONException

fun <T: ProtocolRequest> Protocol<T>.appendQueryParameters(protocol: Protocol<T>): Protocol<T>{
    val queryParametersThenClear = UserEngagementEvent.getQueryParametersThenClear()
    queryParametersThenClear.keys.forEach {
        if (!protocol.hasParam(it)) {
            try {
                // A parameter that fails to set is skipped, and the remaining ones are still
                // copied.
                protocol.setParam(it, queryParametersThenClear[it])
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
    return protocol
}
