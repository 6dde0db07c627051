/*
 * Holds one random session GUID and a counter from zero; reset() swaps in a new GUID and zeroes
 * the counter, so the next increment returns 1.
 */
package com.galvivo.core

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

object NetworkSessionDelimiter {
    private fun createGuid(): String = UUID.randomUUID().toString()

    private var sessionGuid: String = createGuid()
    fun currentSessionGuid(): String = sessionGuid

    private val sessionIndex = AtomicInteger(0)

    fun incrementAndGetSessionIndex(): Int {
        return sessionIndex.incrementAndGet()
    }

    fun reset() {
        sessionGuid = createGuid()
        sessionIndex.set(0)
    }
}
