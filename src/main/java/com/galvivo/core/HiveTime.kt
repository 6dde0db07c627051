/*
 * Keeps a clock anchored to a timestamp passed to setBaseTime. Each read adds the elapsedRealtime
 * that has passed since that call to the timestamp. Before any call, reads fall back to the
 * current epoch millis, which do not depend on the GMT zone used.
 */
package com.galvivo.core

import android.os.SystemClock
import java.sql.Timestamp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object HiveTime {
    private var baseTimeInterval = 0L
    private var userTimestamp: Timestamp? = null

    private val elapsedTimeFromOriginNetworkTime: Long
        get() = SystemClock.elapsedRealtime() - baseTimeInterval


    /**
     * With a base of 1,000,000 ms and 5,000 ms of elapsedRealtime since setBaseTime, this yields
     * 1,005,000.
     */
    private val hiveCurrentTimestampTime: Long
        get() = userTimestamp?.time?.plus(this.elapsedTimeFromOriginNetworkTime)
            ?: Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).timeInMillis

    val hiveTime: Date
        get() = Date(this.hiveCurrentTimestampTime)

    val hiveTimeTimestamp: Timestamp
        get() = Timestamp(this.hiveCurrentTimestampTime)

    val isSetBaseTime: Boolean
        get() = baseTimeInterval != 0L

    fun setBaseTime(timestamp: Timestamp) {
        this.baseTimeInterval = SystemClock.elapsedRealtime()
        this.userTimestamp = timestamp
    }
}
