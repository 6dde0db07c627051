/*
 * Holds count and timer lists and returns the same list references it was built with.
 */
package com.moloco.sdk.acm.http

import com.moloco.sdk.b1_2

class MetricsSnapshot(
    private val counts: List<b1_2.b_2>,
    private val timers: List<b1_2.c_2>
) {
    fun getCounts(): List<b1_2.b_2> = counts

    fun getTimers(): List<b1_2.c_2> = timers
}
