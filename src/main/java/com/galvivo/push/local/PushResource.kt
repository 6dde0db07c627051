/*
 * Adds to Push.LocalPush the clock readings taken when its alarm was set. For example,
 * elapsedRealtime 1000 with triggerAtTime 60000 fires at elapsed time 61000. PushResourceHandler
 * stores it and copies its fields into the alarm's intent.
 */
package com.galvivo.push.local

import com.galvivo.Push

/**
 * A registered local push with the clock values its alarm was set from. The alarm fires at
 * elapsedRealtime + triggerAtTime (elapsedRealtime clock); savedCurrentTime is the wall-clock time
 * of the same instant, from which the delay left is worked out again after a reboot.
 */
class PushResource(
    var packageName: String,
    var elapsedRealtime: Long,
    var savedCurrentTime: Long,
    var triggerAtTime: Long,
) : Push.LocalPush() {
    companion object {
        /**
         * Stored entries are serialized; changing this stops earlier entries from loading.
         */
        private const val serialVersionUID: Long = 6567070215768968
    }
}
